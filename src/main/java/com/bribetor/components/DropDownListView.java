/*
 * Turns a ListView into a pull-to-refresh list whose header row sits above the first item. Touch
 * events drive a four-state machine held in state. A downward drag that starts while the first row
 * is visible pulls the header down at half the finger's distance, and changeHeaderView redraws the
 * arrow, progress bar and tip for each state. Releasing past the header's height posts onRefresh
 * to the listener, and the header stays open until the owner calls onRefreshComplete.
 */
package com.bribetor.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bribetor.ydjw.activity.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新列表: 列表在顶部时下拉出表头, 拉过表头高度后松开即回调 OnRefreshListener.onRefresh(),
 * 刷新结束后调用 onRefreshComplete() 收起表头。
 */
public class DropDownListView extends ListView {

	/** 松开刷新 */
	private static final int RELEASE_TO_REFRESH = 0;
	/** 下拉刷新 */
	private static final int PULL_TO_REFRESH = 1;
	/** 正在刷新 */
	private static final int REFRESHING = 2;
	/** 表头收起 */
	private static final int DONE = 3;
	/** 手指移动距离与表头移动距离之比 */
	private static final int RATIO = 2;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private RotateAnimation upAnimation;
	private RotateAnimation downAnimation;

	/**
	 * Natural header height in pixels; every top padding below is measured against it, with 0
	 * meaning fully shown.
	 */
	private int headHeight;
	private int state = DONE;
	/** 本次触摸是否从列表顶部开始记录 */
	private boolean recorded;
	private int startY;

	private OnRefreshListener refreshListener;

	public DropDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.list_header, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.listview_head_arrow);
		arrowImageView.setImageResource(R.drawable.listview_arrow);
		progressBar = (ProgressBar) headView.findViewById(R.id.listview_head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.listView_head_tips);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.listView_head_lastUpdate);

		// 表头初始隐藏在列表上方: 顶部内边距为负的表头高度
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Measuring with UNSPECIFIED gives the header's own height before the list has been laid
		// out, when getHeight would still be 0.
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		// The header is added as not selectable, so the list does not treat it as an item to
		// select or click.
		addHeaderView(headView, null, false);

		upAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		upAnimation.setDuration(250);
		upAnimation.setFillAfter(true);
		downAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		downAnimation.setDuration(250);
		downAnimation.setFillAfter(true);
		// The state is already DONE, but changeHeaderView lets DONE repeat, so this call still
		// sets the starting arrow, progress bar and tip.
		changeHeaderView(DONE);
	}

	/**
	 * Every event is still passed on to ListView at the end, so normal scrolling keeps working
	 * while the header is dragged.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getFirstVisiblePosition() == 0) {
				recorded = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began mid-list starts tracking once the list reaches the top, so the
			// pull distance counts from that point.
			if (!recorded && getFirstVisiblePosition() == 0) {
				recorded = true;
				startY = y;
			}
			if (recorded && state != REFRESHING) {
				// With headHeight 80, a 200 px drag gives distance 100, padding 20 and
				// RELEASE_TO_REFRESH; a 120 px drag gives 60, padding -20 and PULL_TO_REFRESH.
				int distance = (y - startY) / RATIO;
				if (distance > 0) {
					headView.setPadding(0, distance - headHeight, 0, 0);
					changeHeaderView(distance >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				} else if (state != DONE) {
					// Dragging back above the start point hides the header once; later moves
					// already see DONE.
					headView.setPadding(0, -headHeight, 0, 0);
					changeHeaderView(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture never starts a refresh, even past the threshold.
			if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				headView.setPadding(0, 0, 0, 0);
				changeHeaderView(REFRESHING);
				// 先让表头显示"正在刷新", 再回调刷新
				post(new Runnable() {
					@Override
					public void run() {
						if (refreshListener != null) {
							refreshListener.onRefresh();
						}
					}
				});
			} else if (state != REFRESHING) {
				// While refreshing, lifting the finger leaves the header open.
				headView.setPadding(0, -headHeight, 0, 0);
				changeHeaderView(DONE);
			}
			recorded = false;
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 按状态更新表头的箭头、进度条和提示文字
	 */
	private void changeHeaderView(int newState) {
		// Skipping a repeat of the current state stops each move event from restarting the arrow
		// animation.
		if (newState == state && newState != DONE) {
			return;
		}
		int oldState = state;
		state = newState;
		switch (newState) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("松开刷新");
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(upAnimation);
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			arrowImageView.clearAnimation();
			// The arrow turns back only when a pull shrinks below the threshold, not when a new
			// pull starts from DONE.
			if (oldState == RELEASE_TO_REFRESH) {
				arrowImageView.startAnimation(downAnimation);
			}
			break;
		case REFRESHING:
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新...");
			break;
		case DONE:
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}

	/**
	 * 设置刷新监听
	 */
	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * 刷新完毕: 收起表头并记下更新时间
	 */
	public void onRefreshComplete() {
		// Collapses the header whatever the current state is.
		lastUpdatedTextView.setText("最近更新:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		headView.setPadding(0, -headHeight, 0, 0);
		changeHeaderView(DONE);
	}

	/**
	 * 刷新监听接口
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}
}
