package com.valnozo.toolcore.help;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the help topics handed in the extras ("title", "topics" and "topic_0" to "topic_N"), one
 * page at a time with buttons to step back and forth.
 */
public class HelpActivity extends Activity {

	private Bundle pages;
	private int topics = 0;
	private int page = 0;
	private TextView text;
	private Button prev, next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pages = getIntent().getExtras();
		if (pages == null)
			pages = new Bundle();
		topics = pages.getInt("topics", 0);
		if (pages.getString("title") != null)
			setTitle(pages.getString("title"));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(this);
		text = new TextView(this);
		text.setPadding(24, 24, 24, 24);
		text.setTextSize(18);
		scroll.addView(text);
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout buttons = new LinearLayout(this);
		prev = new Button(this);
		prev.setText("<");
		next = new Button(this);
		next.setText(">");
		buttons.addView(prev, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		root.addView(buttons);
		setContentView(root);

		prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(page - 1);
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(page + 1);
			}
		});
		showPage(0);
	}

	private void showPage(int index) {
		page = Math.max(0, Math.min(topics, index));
		String topic = pages.getString("topic_" + page);
		text.setText(topic == null ? "" : Html.fromHtml(topic));
		prev.setEnabled(page > 0);
		next.setEnabled(page < topics);
	}
}
