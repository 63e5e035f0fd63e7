/*
 * Callback that receives the tapped row view and its menu item.
 */
package com.bribetor.components.popmenu;

import android.view.View;

public interface OnPopMenuClickListener {
	public void onClick(View view,Object item);
}
