/*
 * Reads the "skin" entry from the private "NMA_SETTING" shared preferences and fills public static
 * fields with the colors and drawable IDs of one of three themes: blue, green or gray. The fields
 * are shared global state. Until initSkinResource runs they hold 0, and each later call overwrites
 * them.
 */
package com.bribetor.ydjw.activity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class NmaSkinManager {

	/**
	 * The two bg_color fields hold color values already resolved through Resources. The other
	 * fields hold drawable resource IDs that callers still have to load.
	 */
	public static int bg_color_title;
	public static int bg_color_main;
	
	public static int bg_topbar;
	
	public static int bg_menu_office_normal;
	public static int bg_menu_office_pressed;
	
	public static int bg_menu_info_normal;
	public static int bg_menu_info_pressed;
	
	public static int bg_menu_setting_normal;
	public static int bg_menu_setting_pressed;
	
	//会议树背景颜色
	public static int meeting_tree_bg_sel;
	
	//树背景
	public static int con_tree_item_back;
	//索引颜色
	public static int con_tree_item_sort;
	//节点默认图标
	public static int con_tree_item_nor_icon;
	//节点选中图标
	public static int con_tree_item_sel_icon;
	//选中后背景
	public static int con_tree_item_sel_bg;
	
	/**
	 * The skin is chosen again from saved settings on every call, so a changed "skin" preference
	 * takes effect the next time this runs.
	 */
	public static void initSkinResource(Context context){
		Map<String, String> map = getInitParams(context);
		String skin = map.get("skin");
		// A missing "skin" key falls back to blue. A non-null value other than the three handled
		// names, such as "red", assigns nothing, so every field keeps its previous value, or 0 if
		// it was never set.
		if(null != skin){
			if(skin.equals("green")){
				initSkinGreen(context);
			} else if(skin.equals("gray")){
				initSkinGray(context);
			} else if(skin.equals("blue")){
				initSkinBlue(context);
			}
		} else{
			initSkinBlue(context);
		}
	}
	private static void initSkinBlue(Context context){
		bg_color_title = context.getResources().getColor(R.color.white);
		bg_color_main = context.getResources().getColor(R.color.bg_blue);

		bg_topbar = R.drawable.bg_topbar_blue;
		
		bg_menu_office_normal = R.drawable.bg_menu_office_blue_normal;
		bg_menu_office_pressed = R.drawable.bg_menu_office_blue_pressed;
		
		bg_menu_info_normal = R.drawable.bg_menu_info_blue_normal;
		bg_menu_info_pressed = R.drawable.bg_menu_info_blue_pressed;
		
		bg_menu_setting_normal = R.drawable.bg_menu_setting_blue_normal;
		bg_menu_setting_pressed = R.drawable.bg_menu_setting_blue_pressed;
		
		con_tree_item_back = R.drawable.con_tree_item_back_blue;
		// In every skin the sort field gets the same drawable as con_tree_item_sel_bg.
		con_tree_item_sort = R.drawable.con_tree_item_sel_bg_blue;
		
		con_tree_item_nor_icon = R.drawable.con_tree_item_nor_icon_blue;
		con_tree_item_sel_icon = R.drawable.con_tree_item_sel_icon_blue;
		con_tree_item_sel_bg = R.drawable.con_tree_item_sel_bg_blue;
		
		meeting_tree_bg_sel = R.drawable.meeting_tree_bg_sel_blue;
	}
	
	private static void initSkinGreen(Context context){
		bg_color_title = context.getResources().getColor(R.color.white);
		bg_color_main = context.getResources().getColor(R.color.bg_green);

		bg_topbar = R.drawable.bg_topbar_green;
		
		bg_menu_office_normal = R.drawable.bg_menu_office_green_normal;
		bg_menu_office_pressed = R.drawable.bg_menu_office_green_pressed;
		
		bg_menu_info_normal = R.drawable.bg_menu_info_green_normal;
		bg_menu_info_pressed = R.drawable.bg_menu_info_green_pressed;
		
		bg_menu_setting_normal = R.drawable.bg_menu_setting_green_normal;
		bg_menu_setting_pressed = R.drawable.bg_menu_setting_green_pressed;
		
		// The green skin uses the tree drawables without a color suffix, while blue and gray use
		// the _blue and _gray variants.
		con_tree_item_back = R.drawable.con_tree_item_back;
		con_tree_item_sort = R.drawable.con_tree_item_sel_bg;
		
		con_tree_item_nor_icon = R.drawable.con_tree_item_nor_icon;
		con_tree_item_sel_icon = R.drawable.con_tree_item_sel_icon;
		con_tree_item_sel_bg = R.drawable.con_tree_item_sel_bg;
		
		meeting_tree_bg_sel = R.drawable.meeting_tree_bg_sel;
	}
	
	private static void initSkinGray(Context context){
		// Gray is the only skin whose title color is black; blue and green use white.
		bg_color_title = context.getResources().getColor(R.color.black);
		bg_color_main = context.getResources().getColor(R.color.bg_gray);

		bg_topbar = R.drawable.bg_topbar_gray;
		
		bg_menu_office_normal = R.drawable.bg_menu_office_gray_normal;
		bg_menu_office_pressed = R.drawable.bg_menu_office_gray_pressed;
		
		bg_menu_info_normal = R.drawable.bg_menu_info_gray_normal;
		bg_menu_info_pressed = R.drawable.bg_menu_info_gray_pressed;
		
		bg_menu_setting_normal = R.drawable.bg_menu_setting_gray_normal;
		bg_menu_setting_pressed = R.drawable.bg_menu_setting_gray_pressed;
		
		con_tree_item_back = R.drawable.con_tree_item_back_gray;
		con_tree_item_sort = R.drawable.con_tree_item_sel_bg_gray;
		
		con_tree_item_nor_icon = R.drawable.con_tree_item_nor_icon_gray;
		con_tree_item_sel_icon = R.drawable.con_tree_item_sel_icon_gray;
		con_tree_item_sel_bg = R.drawable.con_tree_item_sel_bg_gray;
		
		meeting_tree_bg_sel = R.drawable.meeting_tree_bg_sel_gray;
	}
	/**
	 * The result is every stored preference, but only the "skin" entry is read from it.
	 */
	private static Map getInitParams(Context context){
		// MODE_PRIVATE is a static constant of Context, reached here through the instance.
		SharedPreferences settings = context.getSharedPreferences("NMA_SETTING", context.MODE_PRIVATE);
		return settings.getAll();
		
	}
}
