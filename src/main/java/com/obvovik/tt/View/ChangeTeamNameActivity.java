/*
 * Edits a team name or introduction in one text field and returns the trimmed text to the caller
 * as the "result" extra with RESULT_OK; the back button finishes without setting a result.
 */
package com.obvovik.tt.View;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.Base.BaseActivity;

/**
 * Class Note:设置群组名称界面 
 */
public class ChangeTeamNameActivity extends BaseActivity {

	/**
	 * Values of the "groupChangeType" extra; a missing extra counts as a name change, and any
	 * value other than TYPE_CHANGE_NAME gets the introduction labels.
	 */
	public static final int TYPE_CHANGE_NAME = 5;  // 修改群名称
	public static final int TYPE_CHANGE_INTRO = 6; //修改群简介
	private TextView titleView = null;					// 标题
	private TextView typeLabel = null;          // 标签名称
	private EditText inputEdit;
	private int groupChangeType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_teamname);
		titleView = (TextView) findViewById(R.id.txtTitle);
		typeLabel=(TextView)findViewById(R.id.tv_gouptype);
		
		LinearLayout backButton = (LinearLayout) findViewById(R.id.btnBack);
		// 处理返回按钮点击事件
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		inputEdit = (EditText) findViewById(R.id.et_groupchang);
		final Button changeButton = (Button) findViewById(R.id.button_changesave);
        changeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The text is trimmed and returned as is, including an empty string.
				Intent data = new Intent();
				data.putExtra("result", inputEdit.getText()
						.toString().trim());
				setResult(RESULT_OK, data); 
				finish();
			}
		});
		
		Intent intent=getIntent();
		if(intent!=null){
		   groupChangeType=getIntent().getIntExtra("groupChangeType", TYPE_CHANGE_NAME);
		   // Both modes prefill the field from "outputgroupname" and put the cursor at its end; a
		   // missing extra leaves the field empty.
		   String content=intent.getStringExtra("outputgroupname");
		   if(groupChangeType==TYPE_CHANGE_NAME){
			   titleView.setText("修改群名称");
			   typeLabel.setText("群聊名称");
			   changeButton.setText("保存");
			   inputEdit.setText(content);
			   inputEdit.setSelection(inputEdit.getText().length());
		   }else{
			   titleView.setText("修改群介绍");
			   typeLabel.setText("群介绍");
			   changeButton.setText("完成");
			   inputEdit.setText(content);
			   inputEdit.setSelection(inputEdit.getText().length());
		   }
		}else{
			inputEdit.setText("");
		}
		
	}
}
