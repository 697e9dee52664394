/*
 * Shows one request to join a group and lets the user close it. onCreate looks up the views in
 * findViews before setupListeners uses them, so that order must stay. The back and ignore buttons
 * close the screen, and the texts shown are fixed strings set in code rather than read from the
 * intent.
 */
package com.obvovik.tt.View;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.R;
import com.obvovik.utils.ActivityHelper;

/**
 * 申请入群界面
 */
public class ApplyAddTeamActivity extends BaseActivity {
    private ImageView backButton;
    private TextView  ignoreButton;
    private TextView agreeButton;
    private TextView refuseButton;

    private ImageView avatarView;
    private TextView  nameView;
    private TextView  sexView;

    private TextView  originView;
    private TextView  applyNameView;
    private TextView  applyTimeView;
    private TextView  introduceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_add_team);
        ActivityHelper.setup(this);
        findViews();
        setupListeners();
    }

    /**
     * 设置界面初始值
     */
    private void setupListeners() {
        // Back and ignore both finish the screen without setting a result.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


         // The name, sex, origin, group, time and introduction are fixed strings, not read from
         // the intent or any other input. The avatar view is left as the layout sets it.
         nameView.setText("王尼玛");
         sexView.setText("男");
         originView.setText("来源  群二维码");
         applyNameView.setText("申请加入    xx群");
        applyTimeView.setText("11:53");
         introduceView.setText("大家好，我是王尼玛");
    }

    /**
     * 加载界面控件
     */
    private void findViews() {
        // Each lookup casts to the type the layout must hold at that id; another view type there
        // throws ClassCastException when the screen opens.
        backButton=(ImageView)findViewById(R.id.image_back);
        ignoreButton=(TextView)findViewById(R.id.tv_igonre);
        agreeButton=(TextView)findViewById(R.id.tv_agree);
        refuseButton=(TextView)findViewById(R.id.tv_refuse);

        avatarView=(ImageView)findViewById(R.id.image_icon);
        nameView=(TextView)findViewById(R.id.tv_name);
        sexView=(TextView)findViewById(R.id.tv_sex);
        originView=(TextView)findViewById(R.id.tv_origin);
        applyNameView=(TextView)findViewById(R.id.tv_apply_name);
        applyTimeView=(TextView)findViewById(R.id.tv_apply_time);
        introduceView=(TextView)findViewById(R.id.tv_apply_introduce);
    }

}
