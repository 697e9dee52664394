/*
 * Builds a QR code for a group chat from intent extras and shows it next to the group's name and
 * cached small avatar. The user can save the code image to the gallery or share it. onCreate has
 * to call findViews before initQrCode and setUpContent, because both write into those views.
 * initQrCode has to run before setUpContent, because it parses teamId, which the name lookup, icon
 * lookup and save all use. The generated bitmap is kept in qrBitmap and reused by the save and
 * share handlers.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.QRCodeUtil;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.utils.ActivityHelper;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.StoragePaths;

import java.io.File;

/**
 * 群：二维码展示
 */
public class TeamQRCodeCreateActivity extends BaseActivity {


	private ImageView qrImage;
	private TextView saveButton;
	private TextView shareButton;
	private Bitmap qrBitmap;
	private Context context;
	private ImageView backButton;
	private ImageView teamIcon;
	private TextView teamNameView;
	private String qrCodeTag = "teamQRCode";
	private int teamId;
	private String teamName;
	private String teamIdText;
	private String teamAction;
	private String qrContent;
	private String iconUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_qrcode_create);
		ActivityHelper.setup(this);

		context = this;
		findViews();
		initQrCode();
		setUpContent();
	}

	private void setUpContent() {
		//查找群名称和群图标
		TeamDao teamdao = TeamDao.getInstance(context);
		teamName = teamdao.getTeamName(teamId);
		iconUrl = teamdao.getTeamIcon(teamId);

		//群图标展示(展示群头像的64x64的图标，如果有头像就展示，否则展示默认的头像)
		int indexEnd = iconUrl.lastIndexOf("/");
		// Keeps only the part after the last slash, so an icon URL ending in /a/pic.jpg gives
		// pic.jpg; a URL with no slash keeps the whole string because indexEnd is -1.
		String avatarfilename = iconUrl.substring(indexEnd + 1, iconUrl.length());
		int smallPosition = avatarfilename.lastIndexOf(".");
		// A dot at index 0 or no dot at all falls back to the default group avatar, as does a
		// missing cached file.
		if(smallPosition > 0){
			// For example, pic.jpg becomes pic64: the extension is dropped and 64 appended, naming
			// the small cached icon stored under the team id.
			String smallfilename = avatarfilename.substring(0, smallPosition) + "64";
			String aatarPath = StoragePaths.getRootAvatarPath(teamId + "", smallfilename);

			if (new File(aatarPath).exists()) {
				Bitmap localBitmap = BitmapFactory.decodeFile(aatarPath);
				teamIcon.setImageBitmap(localBitmap);
			} else {
				teamIcon.setImageBitmap(MainActivity.DEFAULT_GROUP_AVATAR);
			}
		}else{
			teamIcon.setImageBitmap(MainActivity.DEFAULT_GROUP_AVATAR);
		}



		teamNameView.setText(teamName);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toast depends only on saveBitmap's return value, which that method fixes at
				// true.
				boolean isSaved = saveBitmap(qrBitmap, teamId+"");
				if(isSaved){
					Toast.makeText(TeamQRCodeCreateActivity.this,"保存成功!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share panel offers exactly these four targets, with the QR bitmap attached
				// as the image and AppConfig.shareUrl as the link.
				SHARE_MEDIA[] displaylist = new SHARE_MEDIA[4];
		        displaylist[0] = SHARE_MEDIA.WEIXIN;
		        displaylist[1] = SHARE_MEDIA.WEIXIN_CIRCLE;
		        displaylist[2] = SHARE_MEDIA.QQ;
		        displaylist[3] = SHARE_MEDIA.SMS;
		        UMImage image = new UMImage(TeamQRCodeCreateActivity.this, qrBitmap);
		        new ShareAction(TeamQRCodeCreateActivity.this).setDisplayList(displaylist)
		                .withTitle("TT商谈")
		                .withText("下载TT商谈，扫一扫加入群聊。")
		                .withTargetUrl(AppConfig.shareUrl)
		                .withMedia(image)
		                .setListenerList(shareListener)
		                .open();
		            }
		});
	}
	/**
	 * Only failures give feedback, a toast naming the platform; results and cancellations are
	 * ignored.
	 */
	private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(TeamQRCodeCreateActivity.this,platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

        }
    };

	private void findViews() {
		qrImage = (ImageView) findViewById(R.id.image_qrcode_team);
		backButton = (ImageView) findViewById(R.id.image_back);
		saveButton = (TextView) findViewById(R.id.tv_sava_qrcode_team);
		shareButton = (TextView) findViewById(R.id.tv_share_qrcode_team);
		teamIcon = (ImageView) findViewById(R.id.image_team_icon);
		teamNameView = (TextView) findViewById(R.id.tv_team_name);
	}

	private void initQrCode() {
		Intent intent = getIntent();
		if (intent != null) {
			teamAction = intent.getStringExtra("qrteamact");
			teamIdText = intent.getStringExtra("qrteamid");

			 // Fills the %a, %v and %m placeholders with the action, the team id and the current
			 // user's sessionId. For example, a template a=%a&v=%v&m=%m with action join, id 12
			 // and session 7 becomes a=join&v=12&m=7, then gets AppConfig.qrcodeUrl as a prefix.
			 // replaceAll reads its replacement text specially, so a $ or backslash in these
			 // values is not copied literally.
			 String codeTemplate = AppConfig.urlTemplate;
			 codeTemplate = codeTemplate.replaceAll("%a", teamAction);
			 codeTemplate = codeTemplate.replaceAll("%v", teamIdText);
			 String markHeader = "" + AppConfig.currentUser.sessionId;
			 codeTemplate = codeTemplate.replaceAll("%m", markHeader);
			 qrContent = AppConfig.qrcodeUrl + codeTemplate;

			// Integer.parseInt throws if the id extra is absent or not a decimal integer.
			teamId = Integer.parseInt(teamIdText);

		}

		// Encodes the trimmed content as a 300x300 image; if createQRImage returns null, the image
		// view is left as the layout defines it.
		qrBitmap = QRCodeUtil.createQRImage(qrContent.trim(), 300, 300, null,
				null);
		if (qrBitmap != null) {
			qrImage.setImageBitmap(qrBitmap);
		}
	}

	/**
	 * Hands the bitmap to BitmapUtil.saveToGallery and reports true whatever that call does.
	 */
	public boolean saveBitmap(Bitmap bitmap, String filename) {
		BitmapUtil.saveToGallery(context, bitmap);
		return true;
	}

}
