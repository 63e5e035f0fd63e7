/*
 * A small stand-in for the android-viewflow library (org.taptwo.android.widget), written for this
 * project from what its callers use (RecomListActivity); not the library's code.
 */
package org.taptwo.android.widget;

/**
 * A view that shows which page of a ViewFlow is current. The ViewFlow tells it of page switches
 * (onSwitched) and of every scroll of its pages (onScrolled, same arguments as
 * View.onScrollChanged).
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	void setViewFlow(ViewFlow view);

	void onScrolled(int h, int v, int oldh, int oldv);
}
