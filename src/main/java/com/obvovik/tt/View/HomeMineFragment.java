package com.obvovik.tt.View;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.Base.ResultCallback;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.Settings;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.PreferenceUtils;
import com.obvovik.utils.RoundBitmapUtils;
import com.obvovik.utils.StoragePaths;

/**
 * The "mine" page, page 4 of MainActivity: the current user (avatar, nickname, account, sign,
 * company) and the ways to my info, my QR code, my teams, the wallet and the settings.
 */
public class HomeMineFragment extends Fragment implements ResultCallback {

	/**
	 * True from opening the wallet until MainActivity shows again; MyWebBrowserActivity then
	 * knows that a web page came from the wallet.
	 */
	public static boolean walletOpened = false;

	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_mine, container, false);
		// The "+" menu opens or closes on each tap.
		rootView.findViewById(R.id.topbar_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AddPopupWindow(getActivity()).toggle(v);
			}
		});
		setEntry(R.id.ll_mypersoninfo, MyUserInfoActivity.class);
		setEntry(R.id.re_qr_code, UserQRCodeCreateActivity.class);
		setEntry(R.id.rl_list_team, UserTeamActivity.class);
		setEntry(R.id.minesetting, SettingActivity.class);
		rootView.findViewById(R.id.ll_my_wallet).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWallet();
			}
		});
		// The page is drawn here and again in onResume, so changes made on other screens show on
		// return.
		showUser();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		showUser();
	}

	@Override
	public void onResult(Object result) {
		// This result opens the wallet instead of redrawing.
		if ("onHDBExperience".equals(result)) {
			openWallet();
			return;
		}
		// "updateavatar", "nicknameUpdate", "signUpdate", "ok_login_down_data" and the company
		// display come after AppConfig.currentUser or its avatar file changed (MessageStore keeps
		// the user's own company there), so the page is drawn again.
		showUser();
	}

	private void setEntry(int id, final Class<?> target) {
		rootView.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), target));
			}
		});
	}

	private void showUser() {
		// Results can arrive before the view exists, and then nothing is drawn.
		if (rootView == null) return;
		((TextView) rootView.findViewById(R.id.tv_nick)).setText(AppConfig.currentUser.nickname);
		((TextView) rootView.findViewById(R.id.txtcontactnum)).setText("TT号：" + AppConfig.currentUser.account);
		((TextView) rootView.findViewById(R.id.tv_minesign)).setText(AppConfig.currentUser.signature);
		// The company row shows only for a payload with a positive code, and then displays its
		// operator.
		boolean hasCompany = AppConfig.currentUser.payload != null && AppConfig.currentUser.payload.code > 0;
		rootView.findViewById(R.id.minecompany).setVisibility(hasCompany ? View.VISIBLE : View.GONE);
		if (hasCompany) ((TextView) rootView.findViewById(R.id.tv_minecompanytext)).setText(AppConfig.currentUser.payload.operator);
		ImageView avatarView = (ImageView) rootView.findViewById(R.id.mineavatar);
		// The avatar comes from the cache file for the account. When no bitmap results, the
		// default face is shown.
		Bitmap avatar = RoundBitmapUtils.roundCorners(BitmapUtil.decodeFileStream(StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE, AppConfig.currentUser.account)));
		if (avatar != null) avatarView.setImageBitmap(avatar);
		else avatarView.setImageResource(R.drawable.defaultface);
	}

	/**
	 * The wallet is behind the gesture lock when that is on: with a stored pattern it is asked for,
	 * without one it is set first. With the lock off the wallet opens at once.
	 */
	private void openWallet() {
		// Once the fragment is detached there is nothing to start from, and walletOpened is left
		// unchanged.
		if (getActivity() == null) return;
		// Set before any of the three screens opens, so it also holds when a lock screen comes
		// first.
		walletOpened = true;
		// Settings are loaded on first use if nothing loaded them yet.
		if (AppConfig.settings == null) AppConfig.settings = Settings.getInstance().load();
		Intent intent;
		if (!AppConfig.settings.gestureEnabled) {
			intent = new Intent(getActivity(), MyWebBrowserActivity.class);
			intent.putExtra("url", AppConfig.walletPagePath);
			intent.putExtra("title", "我的钱包");
		} else if (!TextUtils.isEmpty(PreferenceUtils.getPrefString(getActivity(), AppConfig.currentUser.account + "gesture_key"))) {
			intent = new Intent(getActivity(), CheckoutGestureLockActivity.class);
		} else {
			intent = new Intent(getActivity(), SetGestureLockActivity.class);
		}
		startActivity(intent);
	}
}
