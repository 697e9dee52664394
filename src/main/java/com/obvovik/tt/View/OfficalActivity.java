/*
 * Lists official accounts grouped by the first pinyin letter of their titles, with a side bar that
 * jumps to a letter, and opens either a web page or a chat when one is tapped. onCreate fills the
 * shared officals list from OfficialAccountStore, then runs loadIcons and sortAndRefresh. Later,
 * the handler replaces the list from an XML string (message 0) and re-sorts when an icon download
 * finishes (message dataReadyWhat). Icons come from a PNG cache file per account or from
 * IconDownloadThread, which writes that file, attaches the bytes under the officals lock and posts
 * back to the handler. Entries that have icon bytes are announced through
 * com.obvovik.tt.OFFICAL_DATA_READY broadcasts.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.jsapi.core.Urls;
import com.obvovik.thirdpart.ListViewSideBar.SideBar;
import com.obvovik.tt.R;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ConfigState;
import com.obvovik.tt.Utils.PinyinComParatorPubNum;
import com.obvovik.tt.async.ServerRequests;
import com.obvovik.tt.contact.OfficialAccountStore;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.ContentType;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.tt.model.LabelHolder;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.PinyinUtils;
import com.obvovik.utils.StoragePaths;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OfficalActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Set to the activity itself in onCreate; the handler and the store calls use it, so they rely
	 * on onCreate having run first.
	 */
	public Context			context;
	private ListView		listView;
	private SideBar			sideBar;
	private TextView		dialogText;

	private OfficialListAdapter	adapter;
	/**
	 * Sort order that sortAndRefresh applies to officals before the adapter shows them.
	 */
	public PinyinComParatorPubNum	pinyinComparator	= new PinyinComParatorPubNum();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offical);
		titleView = (TextView) findViewById(R.id.txtTitle);
		titleView.setText("公众号");
		context = this;
		LinearLayout btnBack = (LinearLayout) findViewById(R.id.btnBack);
		backTitleView = (TextView) findViewById(R.id.backTitle);
		sideBar = (SideBar) findViewById(R.id.sidebar);
		dialogText = (TextView) findViewById(R.id.txt_dialog);
		sideBar.setmTextDialog(dialogText);
		listView = (ListView) findViewById(R.id.publiclist);

		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		List<ConfigState> items = OfficialAccountStore.getInstance(context).takeAllOfficials();
		for (int i = 0; i < items.size(); i++)
		{
			LabelHolder item = new LabelHolder();
			item.detail = items.get(i);
			// The label is the upper-cased first character of the title's pinyin, so a title whose
			// pinyin starts with "g" gets "G"; anything outside A-Z, such as a digit, gets "#".
			String fpc = PinyinUtils.toPinyin(item.detail.config.title);
			fpc = fpc.substring(0, 1).toUpperCase();
			if (fpc.matches("[A-Z]"))
				item.setLabel(fpc.toUpperCase());
			else
				item.setLabel("#");
			officals.add(item);
		}
		// Icons are read from the cache before the first sort, so any cached bytes are already in
		// the entries when the adapter is created.
		loadIcons();
		sortAndRefresh();
		sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener()
		{
			@Override
			public void onTouchingLetterChanged(String s)
			{
				// A result of -1 leaves the list where it is.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1)
				{
					listView.setSelection(position);
				}
			}
		});
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		try
		{
			LabelHolder item = (LabelHolder) listView.getItemAtPosition(position);
			// Web-URL accounts open in MyWebBrowserActivity; every other type opens
			// ChatOfficalActivity with the account wrapped in a ChatItem of type OFFICAL.
			if (item.detail.config.type == ContentType.WEBURL.value())
			{
				Intent i = new Intent(this, MyWebBrowserActivity.class);
				if (item.detail.config.url != null)
				{
					String url = URLDecoder.decode(item.detail.config.url, "UTF-8");
					if (url.indexOf("?") == -1)
					{
						url += "?isapp=true";
						url += "&accountNo=" + AppConfig.currentUser.account;
					}
					else
					{
						url += "&isapp=true";
						url += "&accountNo=" + AppConfig.currentUser.account;
					}
					i.putExtra("url", url);
					// The mode extra is set to false only when the decoded URL contains one of the
					// configured hosts; otherwise no mode extra is sent.
					for (String host : Urls.HOSTS) //判断是否为配置的URL
						if (url.contains(host))
						{
							i.putExtra("mode", false);
							break;
						}
				}
				else i.putExtra("url", item.detail.config.url);
				Resources res = getResources();
				i.putExtra("title", item.detail.config.title);
				i.putExtra("backtitle", res.getString(R.string.publicnumback));
				startActivity(i);
			}
			else
			{
				Intent i = new Intent(context, ChatOfficalActivity.class);
				ChatItem cctem = new ChatItem();
				cctem.type = ChatType.OFFICAL.getValue();
				cctem.official = item.detail;
				i.putExtra("withitem", cctem);
				startActivity(i);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	private TextView		titleView		= null;
	private TextView		backTitleView	= null;
	/**
	 * Shared between the UI thread and IconDownloadThread; the blocks that touch it from the
	 * download thread lock on the list itself.
	 */
	private List<LabelHolder>	officals			= new ArrayList<LabelHolder>();
	private LayoutInflater	inflater;
	private TextView		subtitleView;

	private void sortAndRefresh()
	{
		// While updateSuspended is true nothing is sorted or redrawn, so changes to officals stay
		// unseen until a later call.
		if (!updateSuspended)
		{
			Collections.sort(officals, pinyinComparator);
			// The adapter is created on the first call only; later calls just notify it.
			if (adapter != null) adapter.notifyDataSetChanged();
			else
			{
				adapter = new OfficialListAdapter(this, officals);
				listView.setAdapter(adapter);
			}
		}
	}

	public boolean	updateSuspended	= false;

	public void startLoadingList()
	{
		// Runs the download off the UI thread and gives it handler, whose case 0 parses an XML
		// account list from msg.obj and replaces officals.
		ServerRequests.DownloadOfficialsThread t = new ServerRequests.DownloadOfficialsThread(handler);
		t.start();
	}

	/**
	 * Maps the XML hidden attribute: only 1 means hidden, so 0 or 2 both count as visible.
	 */
	public Boolean parseHidden(int hide)
	{
		return hide == 1;
	}

	public static byte[] loadCachedIcon(int id, String url)
	{
		byte iconData[] = null;
		String s[] = url.split("/");
		if (s.length > 0)
		{
			String fileName = StoragePaths.getOfficialPngPath(id + "-" + s[s.length - 1]);
			File file = new File(fileName);
			if (file.exists()) iconData = BitmapUtil.fileToBytes(file);
		}
		return iconData;
	}

	private void loadIcons()
	{
		// One intent is reused for all entries; its object extra is replaced before each
		// broadcast.
		Intent i = new Intent("com.obvovik.tt.OFFICAL_DATA_READY");
		for (int j = 0; j < officals.size(); j++)
		{
			int id = officals.get(j).detail.config.id;
			String url = officals.get(j).detail.config.icon;
			officals.get(j).detail.data = loadCachedIcon(id, url);
			if (officals.get(j).detail.data == null)
			{
				if (url.startsWith("http://"))
				{
					if (DebugConfig.logEnabled) Log.i("tt", "去服务器下载公众号图片的url：" + url);
					IconDownloadThread dt = new IconDownloadThread(id, url);
					dt.start();
				}
			}
			else
			{
				i.putExtra("object", officals.get(j).detail);
				context.sendBroadcast(i);
			}
		}
	}

	private List<LabelHolder> parseOfficals(String list) throws ParserConfigurationException, SAXException, IOException,
			BadHanyuPinyinOutputFormatCombination
	{
		List<LabelHolder> items = new ArrayList<LabelHolder>();
		// The bytes use the platform's default charset.
		InputStream reader = new ByteArrayInputStream(list.getBytes());
		if (reader != null)
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try
			{
				// DOCTYPE declarations are rejected where the parser supports this feature; if it
				// does not, parsing goes on without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e)
			{
				// the platform parser may not support this feature
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(reader);
			Element root = document.getDocumentElement();
			NodeList offiodalNodes = root.getElementsByTagName("offical");
			for (int i = 0; i < offiodalNodes.getLength(); i++)
			{
				LabelHolder item = new LabelHolder();
				Element offiodalNode = (Element) offiodalNodes.item(i);
				item.detail.config.icon = String.valueOf(offiodalNode.getAttribute("icon"));
				item.detail.config.title = String.valueOf(offiodalNode.getAttribute("title"));
				item.label = "";
				item.detail.config.url = String.valueOf(offiodalNode.getAttribute("url"));
				// Integer.valueOf throws NumberFormatException when the hidden, id or type
				// attribute is missing or is not a decimal number.
				item.detail.hidden = parseHidden(Integer.valueOf(offiodalNode.getAttribute("hidden")));
				item.detail.config.id = Integer.valueOf(offiodalNode.getAttribute("id"));
				item.detail.config.type = Integer.valueOf(offiodalNode.getAttribute("type"));
				// hidden holds parseHidden's result, so only entries that are not hidden are
				// labelled, saved to the store and listed.
				if (!item.detail.hidden)
				{
					String fpc = PinyinUtils.toPinyin(item.detail.config.title);
					fpc = fpc.substring(0, 1).toUpperCase();
					if (fpc.matches("[A-Z]")) item.setLabel(fpc.toUpperCase());
					else item.setLabel("#");
					// Each visible entry's config is saved to OfficialAccountStore as it is
					// parsed, before the list is returned.
					OfficialAccountStore.getInstance(context).saveOfficial(item.detail.config);
					items.add(item);

				}
			}
		}
		return items;
	}

	/**
	 * Created when the activity is constructed, so its messages run on that thread's looper, the
	 * UI thread, where officals is replaced and the adapter notified.
	 */
	private Handler	handler	= new Handler()
							{
								public void handleMessage(android.os.Message msg)
								{
									int what = msg.what;
									switch (what)
									{
										// Message 0 carries the XML list. The parsed entries
										// replace officals, all their details go out in one
										// broadcast under the list extra, and then icons are
										// loaded and the list re-sorted. A parse failure leaves
										// officals as it was, because clearing happens only after
										// parsing succeeds.
										case 0:
											try
											{
												String val = msg.obj.toString();
												List<LabelHolder> parsed = parseOfficals(val);
												officals.clear();
												officals.addAll(parsed);
												List<Object> objects = new ArrayList<Object>();
												for (int i = 0; i < officals.size(); i++)
												{
													objects.add(officals.get(i).detail);
												}
												Intent i = new Intent("com.obvovik.tt.OFFICAL_DATA_READY");
												i.putExtra("list", objects.toArray());
												context.sendBroadcast(i);
												synchronized (officals)
												{
													loadIcons();
													sortAndRefresh();
												}

											}
											catch (ParserConfigurationException e1)
											{
												e1.printStackTrace();
											}
											catch (SAXException e1)
											{
												e1.printStackTrace();
											}
											catch (IOException e1)
											{
												e1.printStackTrace();
											}
											catch (BadHanyuPinyinOutputFormatCombination e1)
											{
												e1.printStackTrace();
											}
											break;
										// Posted by IconDownloadThread after it attaches icon
										// bytes. The list is re-sorted and the finished entry is
										// broadcast with its config reloaded from the store by id.
										case dataReadyWhat:
											synchronized (officals)
											{
												sortAndRefresh();
											}
											if (msg.obj instanceof ConfigState) // 图标下载完成了
											{
												ConfigState os = (ConfigState) msg.obj;

												os.config = OfficialAccountStore.getInstance(context).loadOfficial(os.config.id);
												Intent i = new Intent("com.obvovik.tt.OFFICAL_DATA_READY");
												i.putExtra("object", os);
												context.sendBroadcast(i);
											}
											break;

										default:

									}
								};
							};

	/**
	 * Being final with a constant value lets it serve as a case label in the handler; it differs
	 * from the 0 used for the parsed list.
	 */
	public final int	dataReadyWhat	= -1;

	/**
	 * Downloads one account's icon, caches it as a PNG and hands the bytes back to the UI thread
	 * through handler.
	 */
	public class IconDownloadThread extends Thread
	{
		int		id;
		String	url;

		public IconDownloadThread(int id, String url)
		{
			this.id = id;
			this.url = url;
		}

		@Override
		public void run()
		{
			int index = -1;
			try
			{
				// The cache file name comes from the URL given to the constructor, even if the
				// entry's current icon URL, fetched below, differs.
				String s[] = url.split("/");
				if (s.length >= 1)
				{
					String fileName = s[s.length - 1];
					// The list lock is held only for the lookup and for attaching the icon data,
					// not during the network request and file write.
					ConfigState detail;
					synchronized (officals)
					{
						for (int i = 0; i < officals.size(); i++)
						{
							if (officals.get(i).detail.config.id == id)
							{
								url = officals.get(i).detail.config.icon;
								index = i;
								break;
							}
						}
						// If no entry has this id any more, for example after the list was
						// replaced, nothing is downloaded.
						if (index < 0) return;
						detail = officals.get(index).detail;
					}
					{
						HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
						// A connect timeout of 0 means waiting without limit.
						conn.setConnectTimeout(0);
						conn.setDoInput(true);
						conn.connect();
						Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
						// Undecodable data leaves no cache file, so the icon is fetched again later.
						if (bitmap == null) return;
						// Uses the same naming as loadCachedIcon, so the next loadIcons call finds
						// this file instead of downloading again.
						String filePath = StoragePaths.getOfficialPngPath(id + "-" + fileName);
						FileOutputStream fos = new FileOutputStream(filePath);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
						File file = new File(filePath);
						// The bytes are read back from the written PNG, so data holds the cached
						// file's content rather than the server's original format.
						byte[] iconData = BitmapUtil.fileToBytes(file);
						// Data is set under the same lock the handler holds while loading icons
						// and sorting.
						synchronized (officals)
						{
							detail.data = iconData;
							Message msg = new Message();
							msg.what = dataReadyWhat;
							msg.obj = detail;
							handler.sendMessage(msg);
						}
						conn.disconnect();
						return;
					}
				}
			}
			catch (FileNotFoundException e)
			{
				Log.i("tt", "公众号图片下载失败，抛出异常" + e);
				e.printStackTrace();
			}
			catch (MalformedURLException e)
			{
				Log.i("tt", "公众号图片下载失败，抛出异常" + e);
				e.printStackTrace();
			}
			catch (IOException e)
			{
				Log.i("tt", "公众号图片下载失败，抛出异常" + e);
				e.printStackTrace();
			}
			catch (Exception e)
			{
				Log.i("tt", "公众号图片下载失败，抛出异常" + e);
				e.printStackTrace();
			}
		}
	}

}
