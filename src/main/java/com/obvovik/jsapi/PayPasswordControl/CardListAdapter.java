/*
 * Supplies the rows for the dialog's card lists, each row a horizontal layout built in code with a
 * square icon and the card name. In single-item mode it reports one row and shows the card at the
 * owning dialog's selected index, whatever the position. Otherwise it reports one row per card, by
 * position. Icons are loaded in the background for http/https addresses and decoded from a local
 * file for other non-empty values, with a bundled drawable as the fallback.
 */
package com.obvovik.jsapi.PayPasswordControl;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.jsapi.ResourceIds;
import com.obvovik.jsapi.core.AppConfig;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.ImageLoadTask;
import com.obvovik.utils.StoragePaths;

import java.util.List;

/**
 * 支付卡列表适配器
 */
public class CardListAdapter extends BaseAdapter {

    public static String HTTP_PREFIX = "http://";
    public static String HTTPS_PREFIX = "https://";

    private Context context;
    private List<PayPasswordDialog.PayCard> cards = null;
    /**
     * Defaults to true with the three-argument constructor; in that mode getCount is 1 and getView
     * ignores its position argument.
     */
    private boolean singleItem = true;
    private PayPasswordDialog owner = null;

    @Override
    public Object getItem(int position) {
        return getCard(position);
    }

    public CardListAdapter(PayPasswordDialog owner, Context context, List<PayPasswordDialog.PayCard> cards) {
        this.owner = owner;
        this.context = context;
        this.cards = cards;
    }

    public CardListAdapter(PayPasswordDialog owner, Context context, List<PayPasswordDialog.PayCard> cards, boolean singleItem) {
        this.owner = owner;
        this.context = context;
        this.cards = cards;
        this.singleItem = singleItem;
    }

    @Override
    public int getCount() {
        return singleItem ? 1 : cards.size();
    }

    /**
     * Returns null rather than throwing for positions at or past the list size; negative positions
     * still reach List.get.
     */
    public PayPasswordDialog.PayCard getCard(int position) {
        if(position < cards.size()) {
            return cards.get(position);
        }
        else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read on every call so the single row follows the dialog's current selection; picking the
        // third card, for example, makes this 2.
        int index = owner.getSelectedIndex();
        PayPasswordDialog.PayCard card = singleItem ? cards.get(index) : cards.get(position);
        // A row is built only when no recycled view is supplied; a recycled view is returned as it
        // is.
        if(convertView == null) {
            LinearLayout layout = new LinearLayout(context);
            convertView = layout;
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(20, 0, 20, 0);
            // Sizes are scaled by the app's density and width factors; with both at 1.0 the row is
            // 40 px high and the icon 30 px square.
            int itemHeight = (int) (40.0F * AppConfig.densityDivisor * AppConfig.widthScale);
            int iconWidth = (int) (30.0F * AppConfig.densityDivisor * AppConfig.widthScale);

            ImageView icon = new ImageView(context);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(iconWidth, iconWidth);
            icon.setLayoutParams(params);
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            layout.addView(icon);

            if (!TextUtils.isEmpty(card.iconUrl)) {
                if (card.iconUrl.toLowerCase().startsWith(HTTP_PREFIX) ||
                        card.iconUrl.toLowerCase().startsWith(HTTPS_PREFIX)) {
                    new ImageLoadTask(icon).execute(card.iconUrl);
                } else {
                    // Values that are not URLs are treated as a file name resolved by
                    // StoragePaths; if the decode fails, the default drawable is used.
                    Bitmap bitmap = BitmapUtil.decodeFileStream(StoragePaths.getHtmlFilePath(card.iconUrl));
                    if (bitmap != null) {
                        icon.setImageBitmap(bitmap);
                    } else {
                        icon.setImageResource(ResourceIds.DrawableIds.shang);
                    }
                }
            }
            else {
                icon.setImageResource(ResourceIds.DrawableIds.shang);
            }

            TextView name = new TextView(context);
            name.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
            name.setText(card.name);
            name.setGravity(Gravity.CENTER_VERTICAL);
            name.setPadding(10, 0, 10, 0);
            layout.addView(name);
        }
        return convertView;
    }


}
