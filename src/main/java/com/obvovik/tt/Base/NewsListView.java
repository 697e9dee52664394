/*
 * Parses the XML body once, in the constructor, into NewsItem rows. The same list goes to
 * NewsAdapter and to the click handler, so adapter positions index items directly. getDataList
 * returns that live list. A click decodes the item's URL, appends app query parameters and starts
 * the browser activity.
 */
package com.obvovik.tt.Base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvovik.tt.View.MyWebBrowserActivity;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.utils.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A newspaper message of an official account, listed through NewsAdapter. The message content is
 * <body [invoices="n"]><item title="" url="" image="" more="" time="" bgcolor="" imageorder="">content</item>...</body>;
 * an item without time takes the message's time (seconds). Tapping a row opens its URL in MyWebBrowserActivity.
 */
public class NewsListView extends ListView {
	private Context context;
	private List<NewsItem> items = new ArrayList<NewsItem>();

	public NewsListView(Context context, String content, int timestamp) {
		super(context);
		this.context = context;
		Element body = AppUtils.parseXml(content);
		// If parsing yields null, the list stays empty, but the adapter and click listener are
		// still installed.
		if (body != null) {
			// The single invoices value from the body is copied into every item. When it is absent
			// or not numeric, it becomes 0.
			int invoiceCount = parseInt(body.getAttribute("invoices"));
			NodeList nodes = body.getElementsByTagName("item");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element node = (Element) nodes.item(i);
				NewsItem item = new NewsItem();
				item.title = node.getAttribute("title");
				item.url = node.getAttribute("url");
				item.imageUrl = node.getAttribute("image");
				item.moreTitle = node.hasAttribute("more") ? node.getAttribute("more") : null;
				// The fallback is the message timestamp as decimal text: a timestamp of 1200
				// becomes "1200".
				item.time = node.hasAttribute("time") ? node.getAttribute("time") : String.valueOf(timestamp);
				item.bgColor = node.hasAttribute("bgcolor") ? node.getAttribute("bgcolor") : null;
				item.imageOrder = node.getAttribute("imageorder");
				// Text content also includes the text of any nested elements, trimmed at both
				// ends.
				item.content = node.getTextContent().trim();
				item.invoiceCount = invoiceCount;
				items.add(item);
			}
		}
		setAdapter(new NewsAdapter(context, items));
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				NewsItem item = items.get(index);
				if (TextUtils.isEmpty(item.url)) return;
				try {
					String url = URLDecoder.decode(item.url, "UTF-8");
					// The separator depends on whether the decoded URL already has a query:
					// "a.html" gets "?isapp=true&accountno=…", while "a.html?x=1" gets
					// "&isapp=true…".
					url += (url.indexOf("?") == -1 ? "?" : "&") + "isapp=true&accountno=" + AppConfig.currentUser.account;
					Intent intent = new Intent(NewsListView.this.context, MyWebBrowserActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("title", item.title);
					intent.putExtra("backtitle", "");
					intent.putExtra("msgnums", MessageStore.syncing);
					NewsListView.this.context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public List<NewsItem> getDataList() {
		return items;
	}

	/**
	 * getAttribute returns an empty string for an absent attribute, which fails to parse and maps
	 * to 0. Spaces are trimmed first, so " 3 " gives 3.
	 */
	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** One news row. time is in seconds. */
	public static class NewsItem {
		public String title = "";
		public String content = "";
		public String url = "";
		public String imageUrl = "";
		public String moreTitle;
		public String time = "0";
		public String bgColor;
		public String imageOrder = "";
		public int invoiceCount;
	}
}
