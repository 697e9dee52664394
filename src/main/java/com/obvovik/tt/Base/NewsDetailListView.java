/*
 * A ListView that shows news items through an InvoicesAdapter and opens a tapped item's URL in
 * MyWebBrowserActivity. The constructor builds the adapter before attaching the click listener.
 * setDataSource and updateAdapter either create the adapter or ask it to redraw.
 */
package com.obvovik.tt.Base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvovik.tt.R;
import com.obvovik.tt.View.MyWebBrowserActivity;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.utils.ImageLoadTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class NewsDetailListView extends ListView {
    private Context context = null;
    private InvoicesAdapter adapter = null;
    private List<NewsListView.NewsItem> items = null;
    private int displayMode = 0;

    public NewsDetailListView(Context context,
                              List<NewsListView.NewsItem> items, int mode) {
        super(context);

        this.context = context;

        this.items = items;
        this.displayMode = mode;

        updateAdapter();

        this.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int index, long id) {

                NewsListView.NewsItem item = (NewsListView.NewsItem) NewsDetailListView.this
                        .getItemAtPosition(index);
                ImageView image = null;

                // The tapped row may come from any of the news layouts, so the picture view is
                // searched by headpic, then singlepic, then icon. The item's image is loaded into
                // whichever is found first.
                image = (ImageView) view.findViewById(R.id.headpic);

                if (image == null) {
                    image = (ImageView) view.findViewById(R.id.singlepic);
                }
                if (image == null) {
                    image = (ImageView) view.findViewById(R.id.icon);
                }

                new ImageLoadTask(image).execute(new String[]{item.imageUrl});

                if (!TextUtils.isEmpty(item.url)) {

                    Intent intent = new Intent(context,
                            MyWebBrowserActivity.class);

                    try {
                        // The stored URL is percent-decoded as UTF-8 before the app parameters are
                        // appended. If decoding or starting the activity fails, the exception is
                        // printed and no activity opens.
                        String url = URLDecoder.decode(item.url, "UTF-8");

                        // Uses "?" when the URL has no query yet and "&" otherwise. "page" becomes
                        // "page?isapp=true&accountno=" plus the account, while "page?id=5" becomes
                        // "page?id=5&isapp=true&accountno=" plus it.
                        if (url.indexOf("?") == -1) {
                            intent.putExtra("url", url + "?isapp=true&accountno="
                                    + AppConfig.currentUser.account);
                        } else {
                            intent.putExtra("url",
                                    url + "&isapp=true&accountno="
                                            + AppConfig.currentUser.account);
                        }

                        intent.putExtra("title", item.title);
                        intent.putExtra("backtitle", "");

                        intent.putExtra("msgnums", MessageStore.syncing);

                        context.startActivity(intent);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Log.i("tt", "这条消息没有提供URL可以访问！！");
                }

                // Clears the selection state the tap left on the row.
                view.setSelected(false);
            }
        });
    }

    public void setDataSource(List<NewsListView.NewsItem> items) {
        this.items = items;

        updateAdapter();
    }

    /**
     * Once the adapter exists, only notifyDataSetChanged runs. The adapter keeps reading the list
     * it was created with, so a list passed to setDataSource later does not reach it.
     */
    public void updateAdapter() {
        if (adapter == null) {
            adapter = new InvoicesAdapter(context, items);

            this.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }
}
