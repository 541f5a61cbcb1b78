/*
 * Shows the image whose Uri arrives in the "image" extra. Tapping send returns result code 4 to
 * the caller, with that Uri's path in the "path" extra, and then closes the screen.
 */
package com.selnotro.cube.chat.chatroom;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zaldara.amp.android.R;
import com.selnotro.cube.activity.ImBaseActivity;

/**
 * 显示图片("image"为图片文件的Uri)，点击发送返回结果码4，"path"为图片文件
 */
public class PicutureDetailActivity extends ImBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_pic_detail);

		final Uri image = getIntent().getParcelableExtra("image");
		((ImageView) findViewById(R.id.pic_origin)).setImageURI(image);
		findViewById(R.id.pic_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// getPath keeps only the path part of the Uri and drops the scheme and authority,
				// so the caller receives a plain path string rather than the Uri.
				data.putExtra("path", image.getPath());
				setResult(4, data);
				finish();
			}
		});
	}
}
