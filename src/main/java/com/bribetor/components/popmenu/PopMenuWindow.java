package com.bribetor.components.popmenu;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bribetor.ydjw.activity.R;

import java.util.List;

/**
 * UI 弹出菜单
 */
public class PopMenuWindow {

    private View root;
    private List menuList;
    private OnPopMenuClickListener onClickListener;
    /**
     * Upper bound in pixels for the width from calcWindowWidth.
     */
    private static final int MAX_WIDTH = 240;
    protected final View anchor;
    private final PopupWindow window;
    private final WindowManager windowManager;

    public PopMenuWindow(View anchor, List list,OnPopMenuClickListener onClickListener) {
        this.anchor = anchor;
        this.window = new PopupWindow(anchor.getContext());
        menuList = list;
        this.onClickListener = onClickListener;

        // when a touch event happens outside of the window
        // make the window go away
        window.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    PopMenuWindow.this.window.dismiss();
                    return true;
                }
                return false;
            }
        });

        windowManager = (WindowManager) this.anchor.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // Runs from the constructor, so a subclass override sees its own fields still unset.
        onCreate();
    }

    /**
     * Anything you want to have happen when your window is first created should go here
     */
    protected void onCreate() {
        // inflate layout
        LayoutInflater inflater =
                (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Local root shadows the field; the field is set only through setContentView below.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.layout_popup_window, null);


        final PopMenuAdapter adapter = new PopMenuAdapter(anchor.getContext(), menuList);

        ListView list = (ListView) root.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setLongClickable(false);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PopMenu action = (PopMenu) parent.getItemAtPosition(position);
                // 隐藏Actions面板
                window.dismiss();
                // Receives the PopMenu at that position; a null listener here throws after the
                // window has closed.
                onClickListener.onClick(view,action);

            }
        });

        setContentView(root);
    }

    /**
     * Anything you want to have happen when your window is shown should go here
     */
    protected void onShow() { }


    private void preShow() {
        if(root == null) {
            // Guards show calls when no content view was ever assigned.
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        onShow();

        // if using PopUpMenu's we need a background
        window.setBackgroundDrawable(new BitmapDrawable());

        window.setWidth(calcWindowWidth());
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // make sure we get touch events
        window.setTouchable(true);
        // Focusable lets the window take key events and dismiss on back.
        window.setFocusable(true);
        // Needed for ACTION_OUTSIDE to reach the touch interceptor set in the constructor.
        window.setOutsideTouchable(true);

        window.setContentView(root);
    }

    /**
     * Specifies the contents of the pop up
     * @param root must not be {@code null}
     */
    public void setContentView(View root) {
        this.root = root;
        window.setContentView(root);
    }

    /**
     * Specifies the contents of the pop up
     * @param layoutResID layout id to load content from
     */
    public void setContentView(int layoutResID) {
        LayoutInflater inflator =
                (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(inflator.inflate(layoutResID, null));
    }

    /**
     *  Specifies what to do when the pop up is dismissed.
     * @param listener
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        window.setOnDismissListener(listener);
    }

    /** Pop up pops down, starting from top.*/
    public void showPopDownMenu() {
        showPopDownMenu(0,0);
    }

    /** Pop up pops down, starting from top.*/
    public void showPopDownMenu(int xOffset, int yOffset) {
        // preShow must come first so size, background and flags are set before showing.
        preShow();
        window.setAnimationStyle(R.style.Animations_GrowFromTop);
        window.showAsDropDown(anchor, xOffset, yOffset);
    }

    public void dismiss() {
        window.dismiss();
    }

    public int calcWindowWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.windowManager.getDefaultDisplay().getMetrics(metrics);

        // Scales 200 px against a 480 px wide screen, e.g. 720 px gives 300, capped to 240; 320 px
        // gives 133.
        float actions_width = 200.0f * (metrics.widthPixels / 480.0f);
        return (actions_width > MAX_WIDTH) ? MAX_WIDTH : Math.round(actions_width);
    }
}
