/*
 * Shows the task messages from the task_messages.xml asset in a text view. One button loads them
 * with the JDOM loader, another with the SAX loader, and a third resets the text. Each list prints
 * through ArrayList.toString, so messages appear in brackets separated by commas, and the text
 * colour marks which loader ran.
 */
package com.selnotro.cube.example.xml;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaldara.amp.android.R;
import com.selnotro.cube.activity.BaseActivity;

public class XMLActivity extends BaseActivity {

	private TextView xml_text;
	private Button dom_btn;
	private Button sax_btn;
	private Button clear_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.example_xml);
		xml_text = (TextView) findViewById(R.id.xml_text);
		dom_btn = (Button) findViewById(R.id.dom_btn);
		sax_btn = (Button) findViewById(R.id.sax_btn);
		clear_btn = (Button) findViewById(R.id.clear_btn);

		dom_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Parsing runs synchronously on the UI thread inside the click handler, reading
				// the asset before the text is set.
				xml_text.setText("DOM获取的结果是：\n"
						+ TaskMessage.assembleLatestTaskMsgsByJdom(
								XMLActivity.this).toString());
				xml_text.setTextColor(Color.GREEN);
			}
		});

		sax_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				xml_text.setText("SAX获取的结果是：\n"
						+ TaskMessage.assembleLatestTaskMsgsBySAX(
								XMLActivity.this).toString());
				xml_text.setTextColor(Color.YELLOW);
			}
		});

		clear_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restores the prompt text and white colour, undoing either loader's output.
				xml_text.setText("请点击按钮");
				xml_text.setTextColor(Color.WHITE);
			}
		});
	}

}
