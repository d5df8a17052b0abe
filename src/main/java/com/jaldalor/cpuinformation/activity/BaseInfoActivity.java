/*
 * Builds the shared screen for the info activities: onCreate inflates activity_info, attaches the
 * banner from MyAds.createBannerAds and sets up the toolbar, whose back arrow finishes the
 * activity. It then hands the ll_info container to the subclass's buildLines. Subclasses supply
 * only a title string id and buildLines, which fills the container through title, line and
 * setValue, and each line call appends one info_line row, so rows show in call order.
 */
package com.jaldalor.cpuinformation.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaldalor.cpuinformation.R;
import com.mivoro.MyAds;

// Common frame of the info screens: toolbar, banner and a list of label/value lines
public abstract class BaseInfoActivity extends AppCompatActivity {

	public MyAds m_adView;
	public Toolbar toolbar;
	public LinearLayout mLines;

	protected abstract int getTitleId();

	protected abstract void buildLines();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		m_adView = MyAds.createBannerAds((RelativeLayout) findViewById(R.id.layout_ads_info), this);

		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(getTitleId()));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// mLines has to be set before buildLines runs, because every line call appends to it.
		mLines = (LinearLayout) findViewById(R.id.ll_info);
		buildLines();
	}

	protected void title(int id) {
		// The label is upper-cased with the default locale, while title(String) keeps its text
		// exactly as given.
		title(getString(id).toUpperCase());
	}

	protected void title(String title) {
		View v = line(title, "");
		v.findViewById(R.id.tv_value).setVisibility(View.GONE);
		((TextView) v.findViewById(R.id.tv_label)).setTypeface(null, Typeface.BOLD);
	}

	protected View line(int id, String content) {
		return line(getString(id), content);
	}

	protected View line(String lhs, String content) {
		// Inflating with attachToRoot false returns the row itself rather than the parent, so it
		// can be handed back for later setValue calls; the explicit addView then attaches it.
		View v = getLayoutInflater().inflate(R.layout.info_line, mLines, false);
		((TextView) v.findViewById(R.id.tv_label)).setText(lhs);
		((TextView) v.findViewById(R.id.tv_value)).setText(content);
		mLines.addView(v);
		return v;
	}

	protected void setValue(View line, String content) {
		((TextView) line.findViewById(R.id.tv_value)).setText(content);
	}

	@Override
	public void onDestroy() {
		if (m_adView != null)
			m_adView.destroy();

		super.onDestroy();
	}
}
