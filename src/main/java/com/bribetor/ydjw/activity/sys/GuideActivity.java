/*
 * Shows a fixed series of full-screen guide images in a ViewFlipper. Each tap slides in the next
 * image, and a tap on the last image opens MainActivity. The skip button opens MainActivity at any
 * point. The guide closes itself after starting MainActivity, so back does not return to it.
 */
package com.bribetor.ydjw.activity.sys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.MainActivity;
import com.bribetor.ydjw.activity.R;

/**
 * 新版本首次登录的引导页：点击翻页，最后一页之后（或点跳过）进入主界面
 */
public class GuideActivity extends BaseActivity {

	/**
	 * Page order follows this array, and each entry becomes one child of the flipper.
	 */
	private final int[] pages = { R.drawable.guide01, R.drawable.guide02,
			R.drawable.guide03, R.drawable.guide04, R.drawable.guide05 };

	private ViewFlipper flipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sys_guide);

		flipper = (ViewFlipper) findViewById(R.id.sys_flipper);
		for (int i = 0; i < pages.length; i++) {
			ImageView page = new ImageView(this);
			page.setImageResource(pages[i]);
			// FIT_XY stretches each image to fill the page regardless of its aspect ratio.
			page.setScaleType(ImageView.ScaleType.FIT_XY);
			flipper.addView(page);
		}
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		flipper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNext();
			}
		});

		findViewById(R.id.more_skip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toMain();
			}
		});
	}

	private void showNext() {
		// ViewFlipper.showNext would wrap to the first page, so on the last page (index 4 with
		// five pages) a tap goes to the main screen instead.
		if (flipper.getDisplayedChild() == flipper.getChildCount() - 1) {
			toMain();
			return;
		}
		flipper.showNext();
	}

	private void toMain() {
		// Finishing the guide removes it from the back stack behind MainActivity.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
