/*
 * Builds a QR code for the signed-in user, shows it with their profile details, and offers four
 * ways to share it. onCreate inflates the layout and binds the views. Then createQrCode encodes
 * AppConfig.qrcodeUrl plus a filled-in AppConfig.urlTemplate into a 300x300 bitmap, optionally
 * with the cached avatar. Finally bindUserInfo fills the profile text from AppConfig.currentUser
 * and attaches the click handlers. The share handlers read qrBitmap when clicked, and all four
 * report through the same shareListener.
 */
package com.obvovik.tt.View;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.QRCodeUtil;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.TargetType;
import com.obvovik.utils.ActivityHelper;
import com.obvovik.utils.StoragePaths;

import java.io.File;

public class UserQRCodeCreateActivity extends BaseActivity {

    /**
     * Avatar decoded from the per-account icon cache file; stays null when that file does not
     * exist and is then passed to the QR builder as null.
     */
    private Bitmap userBitmap = null;
    /**
     * QR image shown on screen and attached to the WeChat, moments and QQ shares; stays null when
     * there is no launch intent or generation returns null, and the image view then keeps its
     * layout default.
     */
    private Bitmap qrBitmap = null;
    /**
     * Full text encoded in the QR code: AppConfig.qrcodeUrl followed by the template with its
     * placeholders replaced.
     */
    private String qrContent;

    private ImageView backButton;
    private ImageView qrCodeImage;

    private TextView nameView;
    private TextView companyView;
    private TextView ttNumberView;
    private TextView signView;
    private TextView phoneView;

    private LinearLayout weixinShareLayout;
    private LinearLayout circleShareLayout;
    private LinearLayout qqShareLayout;
    private LinearLayout smsShareLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_qrcode);
        ActivityHelper.setup(this);
        // Views must be bound before createQrCode, because it writes the generated bitmap into
        // qrCodeImage.
        initViews();
        createQrCode();
        bindUserInfo();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.image_back);
        qrCodeImage = (ImageView) findViewById(R.id.image_qrcode_user);
        nameView = (TextView) findViewById(R.id.tv_user_name);
        companyView = (TextView) findViewById(R.id.tv_user_company_name);
        ttNumberView = (TextView) findViewById(R.id.tv_user_tt);
        signView = (TextView) findViewById(R.id.tv_user_sign);
        phoneView = (TextView) findViewById(R.id.tv_user_phone);
        weixinShareLayout = (LinearLayout) findViewById(R.id.ll_share_weixin);
        circleShareLayout = (LinearLayout) findViewById(R.id.ll_share_pengyouquan);
        qqShareLayout = (LinearLayout) findViewById(R.id.ll_share_qq);
        smsShareLayout = (LinearLayout) findViewById(R.id.ll_share_duanxin);

    }

    private void bindUserInfo() {
        //昵称
        if (AppConfig.currentUser.nickname.equals("")) {
            nameView.setText(AppConfig.currentUser.account);
        } else {
            nameView.setText(AppConfig.currentUser.nickname);
        }
        //公司
        if(TextUtils.isEmpty(AppConfig.currentUser.payload.operator)){
            companyView.setText("尚未加入任何公司!");
        } else {
            companyView.setText(AppConfig.currentUser.payload.operator);
        }
        // The account string is shown as the user's TT number as well as being the nickname
        // fallback.
        ttNumberView.setText(AppConfig.currentUser.account);
        //个性签名
        if (AppConfig.currentUser.signature.equals("")) {
            signView.setText("");
        } else {
            signView.setText(AppConfig.currentUser.signature);
        }
        phoneView.setText(AppConfig.currentUser.mobile);

        //微信分享
        weixinShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps whatever qrBitmap holds at click time, so the shared image is the one
                // generated in createQrCode.
                UMImage localImage = new UMImage(UserQRCodeCreateActivity.this, qrBitmap);
                // The WeChat share sends a title, promo text, the AppConfig.shareUrl link and the
                // QR image; the outcome goes to shareListener, which only reacts to errors.
                new ShareAction(UserQRCodeCreateActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
                                                               .setCallback(shareListener)
                                                               .withTitle("TT商谈")
                                                               .withText("下载TT商谈，扫一扫加我为好友")
                                                               .withTargetUrl(AppConfig.shareUrl)
                                                               .withMedia(localImage)
                                                               .share();
            }
        });
        //微信朋友圈分享
        circleShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UMImage localImage = new UMImage(UserQRCodeCreateActivity.this, qrBitmap);
                // Same content as the WeChat share, sent to WeChat moments.
                new ShareAction(UserQRCodeCreateActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                                               .setCallback(shareListener)
                                                               .withTitle("TT商谈")
                                                               .withText("下载TT商谈，扫一扫加我为好友")
                                                               .withTargetUrl(AppConfig.shareUrl)
                                                               .withMedia(localImage)
                                                               .share();
            }
        });
        //QQ分享
        qqShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UMImage localImage = new UMImage(UserQRCodeCreateActivity.this, qrBitmap);
                // Same content as the WeChat share, sent to QQ.
                new ShareAction(UserQRCodeCreateActivity.this).setPlatform(SHARE_MEDIA.QQ)
                                                               .setCallback(shareListener)
                                                               .withTitle("TT商谈")
                                                               .withText("下载TT商谈，扫一扫加我为好友")
                                                               .withTargetUrl(AppConfig.shareUrl)
                                                               .withMedia(localImage)
                                                               .share();
            }
        });
        //短信分享
        smsShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SMS share carries text and the share link only; no QR image is attached.
                new ShareAction(UserQRCodeCreateActivity.this).setPlatform(SHARE_MEDIA.SMS)
                                                               .setCallback(shareListener)
                                                               .withText("下载TT商谈，开启新的商务方式，http://www.shop.example")
                                                               .withTargetUrl(AppConfig.shareUrl)
                                                               .share();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void createQrCode() {
        // The avatar cache path is keyed by account, and decoding is attempted only when the file
        // exists, leaving userBitmap null otherwise.
        String userIconPath =  StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE, AppConfig.currentUser.account);
        File f = new File(userIconPath);
        if (f.exists()) {
            userBitmap = BitmapFactory.decodeFile(userIconPath);
        }
        Intent intent = getIntent();
        // The QR code is built only when the activity has a launch intent; nothing else is read
        // from the intent.
        if (intent != null) {
            // Each placeholder is replaced everywhere it appears: %a becomes the CONTACT target
            // type code, while %v and %m both become the sessionId; for a template
            // "a=%a&v=%v&m=%m" with sessionId 42, v and m both read 42.
            String msg = AppConfig.urlTemplate.replaceAll("%a", TargetType.CONTACT
                    .getCode()).replaceAll("%v", AppConfig.currentUser.sessionId + "")
                    .replaceAll("%m", AppConfig.currentUser.sessionId + "");
            qrContent = AppConfig.qrcodeUrl + msg;
            // Encodes the full URL at 300x300 pixels, passing the avatar, which may be null, as
            // the extra image argument.
            qrBitmap = QRCodeUtil.createQRImage(qrContent, 300, 300, userBitmap, null);
        }

        if (qrBitmap != null) {
            qrCodeImage.setImageBitmap(qrBitmap);
        }
    }

    /**
     * Shared by all four share actions; only a failure gives feedback, while success and cancel do
     * nothing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // The toast prefixes the platform enum name to "share failed", for example "QQ 分享失败啦".
            Toast.makeText(UserQRCodeCreateActivity.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

        }
    };
}
