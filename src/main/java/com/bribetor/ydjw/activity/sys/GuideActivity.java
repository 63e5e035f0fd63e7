package com.bribetor.ydjw.activity.sys;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.MainActivity;
import com.bribetor.ydjw.activity.R;

/**
 * 新版本首次登录的引导页：左右滑动或点击翻页，最后一页之后（或点跳过）进入主界面
 */
public class GuideActivity extends BaseActivity {

	private final int[] pages = { R.drawable.guide01, R.drawable.guide02,
			R.drawable.guide03, R.drawable.guide04, R.drawable.guide05 };

	private ViewFlipper flipper;
	private GestureDetector detector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sys_guide);

		flipper = (ViewFlipper) findViewById(R.id.sys_flipper);
		for (int i = 0; i < pages.length; i++) {
			ImageView page = new ImageView(this);
			page.setImageResource(pages[i]);
			page.setScaleType(ImageView.ScaleType.FIT_XY);
			flipper.addView(page);
		}

		detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// 横向滑动超过 100 像素才翻页：向左下一页，向右上一页
				if (e1 == null || Math.abs(e1.getX() - e2.getX()) < 100) {
					return false;
				}
				if (e1.getX() > e2.getX()) {
					showNext();
				} else {
					showPrevious();
				}
				return true;
			}
		});
		flipper.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
		// 点击也翻到下一页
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
		if (flipper.getDisplayedChild() == flipper.getChildCount() - 1) {
			toMain();
			return;
		}
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		flipper.showNext();
	}

	private void showPrevious() {
		if (flipper.getDisplayedChild() == 0) {
			return;
		}
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
		flipper.showPrevious();
	}

	private void toMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
