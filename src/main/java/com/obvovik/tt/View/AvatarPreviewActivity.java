/*
 * Shows a full-size avatar for either a team chat (a ChatItem passed as "withitem") or the current
 * user (raw image bytes passed as "bitmap"), and lets the user replace it. Results come back
 * through onActivityResult: a camera shot is EXIF-rotated and saved, then camera and gallery
 * images both go through a square crop into tempphoto.jpg. The cropped bitmap is kept in
 * avatarBitmap, shown, Base64-encoded and handed with the shared handler to an upload thread. The
 * handler parses the XML replies, caches the new image, broadcasts the change and displays
 * downloaded team avatars.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.PhotoViewControl.PhotoView;
import com.obvovik.tt.R;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.ServerRequests.BankImageUploadThread;
import com.obvovik.tt.async.ServerRequests.BankImageUploadWithTypeThread;
import com.obvovik.tt.async.ServerRequests.TeamManageThread;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.TeamInfo;
import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.CodecUtils;
import com.obvovik.utils.StoragePaths;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AvatarPreviewActivity extends BaseActivity {

	private TextView titleView = null; // 标题
	private Context context;
	public ChatItem sessionItem = null;
	private LinearLayout backButton;
	private LinearLayout moreButton;
	private ImageView moreIcon;
	private String currentUserId = "";
	/**
	 * Last cropped avatar; it is set in onActivityResult before any upload starts, so the handler
	 * can cache it once the server confirms.
	 */
	public Bitmap avatarBitmap = null;
	private SVProgressHUD progressHud;
	private PhotoView photoView; // 大头像

	/**
	 * Message code posted when a team avatar file is ready on disk; obj carries that file path.
	 */
	public static final int MSG_IMAGE_LOADED = 100;

	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;
	private static final int REQUEST_CROP = 3;

	private Uri photoUri;
	private String avatarUrl;

	/**
	 * Built with the no-argument Handler constructor, so messages posted by the upload and
	 * download threads are handled on the activity's creating thread, where views may be touched.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 0:

				// Case 0 only checks RETCODE; "0000" is the sole success value, and a null code
				// from an empty or broken reply counts as failure.
				String uploadReply = msg.obj.toString();
				String retCode = parseRetCode(uploadReply);
				if ("0000".equals(retCode)) // 修改用户头像成功
				{
					saveUserAvatar(avatarBitmap);
					progressHud.showSuccessWithStatus("头像已上传");
				} else {
					progressHud.showErrorWithStatus("头像上传失败",
							SVProgressHUD.SVProgressHUDMaskType.GradientCancel);
				}
				break;

			case 10: // 保存对应id的新头像成功(url)
				String response = msg.obj.toString();
				AvatarResponse bankResp = parseResponse(response);

				// Needs a non-null reply, code "0000" and a URL element; an empty URL still passes
				// and goes on to the icon change.
				if (bankResp != null && "0000".equals(bankResp.retCode) && bankResp.url != null) {
					// Points the icon at the small variant: every ".png" becomes "s.png", so
					// "a/b.png" is sent as "a/bs.png".
					bankResp.url = bankResp.url.replace(".png", "s.png");

					// Second step of a team change: the stored image URL is registered as the team
					// icon, and the handler receives the result.
					new TeamManageThread(handler,
							currentUserId, String.valueOf(sessionItem.team.config.id),
							"modicon", bankResp.url).start();
				} else {
					progressHud.showErrorWithStatus("头像上传失败",
							SVProgressHUD.SVProgressHUDMaskType.GradientCancel);
				}
				break;

			case 11: // 保存团队新头像成功
				String iconUrl = msg.obj.toString();
				// Keeps the in-memory team, its database row, the 64x64 thumbnail file and the
				// broadcast copy in step with the new icon URL.
				sessionItem.team.config.icon = iconUrl;
				TeamDao.getInstance(context).updateIcon(
						sessionItem.team.config.id, iconUrl);
				// The thumbnail is scaled from avatarBitmap, so this case relies on the crop
				// having set it in this activity instance.
				Bitmap smallAvatar = BitmapUtil.scaleBitmap(avatarBitmap,
						64.0f, 64.0f);
				saveTeamAvatar(smallAvatar, iconUrl);
				progressHud.showSuccessWithStatus("头像已上传");
				// 不中断，继续进入下一分支

			case MSG_IMAGE_LOADED:
				// After the fall-through from case 11, obj is the icon URL, so the image is
				// redrawn only if a file exists at that string.
				String filePath = msg.obj.toString();
				if (!TextUtils.isEmpty(filePath)) {
					if (new File(filePath).exists()) {
						photoView.setImageBitmap(BitmapUtil
								.decodeFileStream(filePath));
					}
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * XPath locations and tag names of the upload reply: RETCODE under /Data/Head, URL under
	 * /Data/Body.
	 */
	final static String XML_ELEMENT_IMG_SAVE = "/Data/Head";
	final static String XML_ELEMENT_IMG_SAVE_RETCODE = "RETCODE";
	final static String XML_ELEMENT_IMG_SAVE_AVATAR_URL = "/Data/Body";
	final static String XML_ELEMENT_IMG_SAVE_AVATAR_TAG = "URL";

	public static class AvatarResponse {
		public String retCode;
		public String url;
	}

	/**
	 * Returns null for a null or blank reply or any parse failure; a missing element leaves its
	 * field null, and an element with no text yields "1111" for the code and "" for the URL.
	 * Example: <Data><Head><RETCODE>0000</RETCODE></Head><Body><URL>a/b.png</URL></Body></Data>
	 * gives retCode "0000" and url "a/b.png".
	 */
	public static AvatarResponse parseResponse(String response) {
		AvatarResponse result = null;

		try {
			if (response == null || response.trim().equals(""))
				return null;

			result = new AvatarResponse();

			InputStream is = new ByteArrayInputStream(response.getBytes());
			Document doc = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(is);
			XPath xPath = XPathFactory.newInstance().newXPath();

			NodeList nodes = (NodeList) xPath.evaluate(XML_ELEMENT_IMG_SAVE, doc,
					XPathConstants.NODESET);
			if (nodes.getLength() > 0) {
				Node parentNode = nodes.item(0);
				NodeList childNodes = parentNode.getChildNodes();
				for (int i = 0; i < childNodes.getLength(); i++) {
					Node node = childNodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) node;
						if (XML_ELEMENT_IMG_SAVE_RETCODE.equals(element
								.getNodeName())) {
							if (element.getFirstChild() != null)
								result.retCode = element.getFirstChild()
										.getNodeValue();
							else
								result.retCode = "1111";
						}
					}
				}
			}

			nodes = (NodeList) xPath.evaluate(
					XML_ELEMENT_IMG_SAVE_AVATAR_URL, doc,
					XPathConstants.NODESET);
			if (nodes.getLength() > 0) {
				Node parentNode = nodes.item(0);
				NodeList childNodes = parentNode.getChildNodes();
				for (int i = 0; i < childNodes.getLength(); i++) {
					Node node = childNodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) node;
						if (XML_ELEMENT_IMG_SAVE_AVATAR_TAG.equals(element
								.getNodeName())) {
							if (element.getFirstChild() != null)
								result.url = element.getFirstChild()
										.getNodeValue();
							else
								result.url = "";
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatarpreview);
		context = this;
		progressHud = new SVProgressHUD(this);
		currentUserId = ChatConnection.getInstance(context).getUser().subject;
		titleView = (TextView) findViewById(R.id.txtTitle);
		photoView = (PhotoView) findViewById(R.id.avatar_preview);
		backButton = (LinearLayout) findViewById(R.id.btnBack);
		moreButton = (LinearLayout) findViewById(R.id.navmore);
		moreIcon = (ImageView) findViewById(R.id.topbar_navmore);
		photoView.initialize();

		Intent data = getIntent();
		if (data != null) {
			// A ChatItem under "withitem" selects the team path; without it the activity expects
			// raw image bytes under "bitmap".
			sessionItem = (ChatItem) data.getSerializableExtra("withitem");
			if (sessionItem != null) {
				// 群聊头像
				if (sessionItem.type == ChatType.TEAM.getValue()) {
					titleView.setText("群聊头像");
					// Stored avatar bytes, or the default group image, are shown at once, before
					// loadAvatar looks for the full-size file.
					if (sessionItem.team.data != null) {
						photoView
								.setImageBitmap(BitmapUtil
										.decodeBytes(sessionItem.team.data));
					} else {
						photoView.setImageBitmap(MainActivity.DEFAULT_GROUP_AVATAR);
					}
					loadAvatar();
				}
			} else {
				// 用户头像
				byte[] bitmapByte = data.getByteArrayExtra("bitmap");
				// decodeByteArray returns null for bytes it cannot decode; that case is only
				// logged and the view keeps whatever it had.
				Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapByte, 0,
						bitmapByte.length);
				if (bitmap == null) {
					Log.e("tt", "bitmap is NULL !");
				} else {
					photoView.setImageBitmap(bitmap);
				}
				titleView.setText("头像");
			}
		}

		// 处理返回按钮点击事件
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		moreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AvatarMenuPopup avatarMenuPopup = new AvatarMenuPopup(AvatarPreviewActivity.this);
				avatarMenuPopup.show(moreIcon);
			}
		});

	}

	/**
	 * Caches the accepted user avatar under the current account and broadcasts USER_AVATAR_UPDATE
	 * so other screens can reload it; a null bitmap does nothing.
	 */
	public void saveUserAvatar(Bitmap avatarBitmap) {
		if (null != avatarBitmap) {
			String cachePath = StoragePaths.getCacheFilePath(
					StoragePaths.USER_ICON_FILE,
					AppConfig.currentUser.account);
			BitmapUtil.saveBitmap(avatarBitmap, cachePath);
			Intent intet = new Intent("com.obvovik.USER_AVATAR_UPDATE");
			intet.putExtra("message", "updateavatar");
			sendBroadcast(intet);
		}
	}

	/**
	 * Stores the team thumbnail under the team id, named after the icon file with its extension
	 * stripped and "64" appended, e.g. "x/abc.png" becomes "abc64"; a name with no dot after its
	 * first character is kept unchanged. An empty path skips the file but still updates team.data
	 * and broadcasts; path must not be null.
	 */
	public void saveTeamAvatar(Bitmap avatarBitmap, String path) {
		if (null != avatarBitmap) {
			if (!path.equals("")) {
				String fileName = path.substring(path.lastIndexOf("/") + 1,
						path.length());
				int index = fileName.lastIndexOf(".");
				if (index > 0) {
					fileName = fileName.substring(0, index) + 64; // 缩略图文件名
				}
				String cachePath = StoragePaths.getRootAvatarPath(String
						.valueOf(sessionItem.team.config.id), fileName);
				BitmapUtil.saveBitmap(avatarBitmap, cachePath);
			}
			sessionItem.team.data = BitmapUtil.toPngBytes(avatarBitmap);
			Intent intent = new Intent("com.obvovik.TEAM_AVATAR_UPDATE");
			intent.putExtra("object", sessionItem.team);
			sendBroadcast(intent);
		}
	}

	/**
	 * Same RETCODE lookup as parseResponse, returning only the code: null for a blank reply, a
	 * parse error or a missing element.
	 */
	private String parseRetCode(String response) {
		String ret = null;
		try {
			if (response != null && !(response.trim().equals(""))) {
				InputStream is = new ByteArrayInputStream(response.getBytes());
				Document doc = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder().parse(is);
				XPath xPath = XPathFactory.newInstance().newXPath();
				NodeList nodes = (NodeList) xPath.evaluate(
						XML_ELEMENT_IMG_SAVE, doc, XPathConstants.NODESET);
				if (nodes.getLength() > 0) {
					Node parentNode = nodes.item(0);
					NodeList childNodes = parentNode.getChildNodes();
					for (int i = 0; i < childNodes.getLength(); i++) {
						Node node = childNodes.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element element = (Element) node;
							if (XML_ELEMENT_IMG_SAVE_RETCODE.equals(element
									.getNodeName())) {
								if (element.getFirstChild() != null)
									ret = element.getFirstChild()
											.getNodeValue();
								else
									ret = "1111";
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	@SuppressLint("SdCardPath")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inTempStorage = new byte[100 * 1024];
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inSampleSize = 1;
		opts.inInputShareable = true;
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) // 判断处理结果是否成功
		{
			switch (requestCode) // 根据请求码分别处理
			{
			case REQUEST_CAMERA:
				// The camera photo is read from avatartempphoto.jpg, turned upright from its EXIF
				// orientation and written back, so the cropper receives it rotated.
				String ABSOLUTE_PATH = StoragePaths
						.getRootFilePath("avatartempphoto.jpg");
				int orientation = BitmapUtil.getExifRotation(ABSOLUTE_PATH);
				Bitmap takenPhoto = BitmapUtil.decodeFileStream(ABSOLUTE_PATH);
				BitmapUtil.saveBitmap(BitmapUtil.rotateBitmap(orientation, takenPhoto), ABSOLUTE_PATH);
				photoUri = Uri.fromFile(new File(ABSOLUTE_PATH));
				startCrop(photoUri, 480);
				break;
			case REQUEST_GALLERY:
				Uri pickedUri = null;
				if (data != null) {
					pickedUri = data.getData();
					startCrop(pickedUri, 480);
				}
				break;
			case REQUEST_CROP:
				// The cropper writes to tempphoto.jpg (see startCrop), so the result is read from
				// that file, not from the Intent.
				int cropOrientation = BitmapUtil
						.getExifRotation(StoragePaths
								.getRootFilePath("tempphoto.jpg"));
				Bitmap croppedPhoto = BitmapUtil.decodeFileStream(StoragePaths
						.getRootFilePath("tempphoto.jpg"));
				bitmap = BitmapUtil.rotateBitmap(cropOrientation, croppedPhoto);
				photoView.setImageBitmap(bitmap);
				avatarBitmap = bitmap;
				String avatarbase64 = CodecUtils.bitmapToBase64(bitmap);
				progressHud.showWithStatus("头像上传中,请稍等",
						SVProgressHUD.SVProgressHUDMaskType.None);
				// A team session uploads through the typed image thread with type 1; with no
				// session, the user avatar is uploaded for the current account.
				if (sessionItem != null) // 群聊
				{
					if (sessionItem.type == ChatType.TEAM.getValue()) {
						// 团队上传到头像接口
						uploadTeamAvatar(sessionItem.team.config.id,
								avatarbase64, 1);
					}
				} else {
					uploadUserAvatar(AppConfig.currentUser.account,
							avatarbase64);
				}
				break;
			default:
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Both upload methods only start a background thread and return; outcomes arrive later as
	 * handler messages.
	 */
	public void uploadTeamAvatar(int teamId, String avatarBase64, int colorID) {
		new BankImageUploadWithTypeThread(
				handler, String.valueOf(teamId), avatarBase64, colorID).start();
	}

	public void uploadUserAvatar(String accountno, String avatarBase64) {
		new BankImageUploadThread(handler,
				accountno, avatarBase64).start();

	}

	@SuppressLint("SdCardPath")
	private void startCrop(Uri uri, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size); // 输出图片大小
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", false);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("output", Uri.fromFile(new File(StoragePaths.getRootFilePath("tempphoto.jpg"))));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, REQUEST_CROP);
	}

	// 下载头像
	public class AvatarDownloadTask extends Thread {

		private String savePath;
		private String url;

		public AvatarDownloadTask(String savePath, String url) {
			this.savePath = savePath;
			this.url = url;
		}

		/**
		 * Downloads url, decodes it and rewrites it as PNG at savePath. On any error the partial
		 * file is deleted, and finally posts MSG_IMAGE_LOADED only when a file is left, so
		 * failures never reach the handler.
		 */
		public void run() {
			try {
				URL appUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) appUrl
						.openConnection();
				// A timeout of 0 makes the connect wait without limit.
				conn.setConnectTimeout(0);
				conn.setDoInput(true);
				conn.connect();

				InputStream is = conn.getInputStream();

				// 将网络上文件内容转为bitmap
				Bitmap bitmapTmp = BitmapFactory.decodeStream(is);

				// 压缩照片
				FileOutputStream fos = new FileOutputStream(savePath);
				bitmapTmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

				// 关闭流
				fos.close();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("tt", "好友/群组大头像下载异常" + e.toString());
				new File(savePath).delete();
			} finally {
				if (new File(savePath).exists()) {
					Message message = new Message();
					message.what = MSG_IMAGE_LOADED;
					message.obj = savePath;
					handler.sendMessage(message);
				}
			}
		}
	}

	/**
	 * Looks for the full-size team avatar under the team id, named after the icon URL's last
	 * segment without extension, e.g. "x/abc.png" gives "abc". A missing file is downloaded in the
	 * background, and an existing one is posted straight to the handler. Nothing happens when
	 * there is no icon, or the name has no dot after its first character.
	 */
	private void loadAvatar() {
		TeamInfo target = sessionItem.team.config;
		int id = 0;
		String avatarName = null;
		if (target != null) {
			id = target.id;
			avatarName = target.icon;
		}
		if (!TextUtils.isEmpty(avatarName)) {
			String fileName = avatarName.substring(
					avatarName.lastIndexOf("/") + 1, avatarName.length());
			int index = fileName.lastIndexOf(".");
			if (index > 0) {
				fileName = fileName.substring(0, index);
				String filePath = StoragePaths.getRootAvatarPath(
						String.valueOf(id), fileName);
				if (!new File(filePath).exists()) {
					AvatarDownloadTask task = new AvatarDownloadTask(filePath,
							avatarName);
					task.start();
				} else {
					Message message = new Message();
					message.what = MSG_IMAGE_LOADED;
					message.obj = filePath;
					handler.sendMessage(message);
				}
			}
		}
	}

}
