/*
 * Lets the user pick one of three skins from a gallery of preview images and saves the choice.
 * onCreate builds the views in initLayout, then initData reads the saved skin code and selects its
 * index in the gallery. The selection listener keeps selectedSkin, the page counter and the name
 * label in step with the shown item. Saving stores the chosen code under "skin" in the init params
 * and reloads skin resources through NmaSkinManager before finishing.
 */
package com.bribetor.ydjw.activity.sys;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.bribetor.components.gallery.GalleryFlow;
import com.bribetor.components.gallery.ImageAdapter;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.NmaSkinManager;
import com.bribetor.ydjw.activity.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 切换皮肤
 */
public class SwitchSkinActivity extends BaseActivity {
	
	public static final String SKIN_BLUE = "blue";
	public static final String SKIN_GREEN = "green";
	public static final String SKIN_GRAY = "gray";
	
	/**
	 * Index into the three arrays below; stays 0, the blue skin, when no saved code matches.
	 */
	private int selectedSkin = 0;
	
	/**
	 * The three arrays are parallel: index i gives a skin's code, display name and preview
	 * drawable, so they must keep the same order and length.
	 */
	private final String[] skinsCode = {SKIN_BLUE ,   SKIN_GREEN,   SKIN_GRAY };
	private final String[] skinsName = {"蓝色",       "绿色",        "灰色" };
	private final Integer[] skinsId = {R.drawable.skin_blue,        R.drawable.skin_green, R.drawable.skin_gray};
	
	private GalleryFlow gallery;
	private ImageAdapter adapter;
	
	private TextView tvPage;//页码
	private TextView tvName;//模板名称
	private Button btnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sys_switch_skin);
		initLayout();
		initData();
	}
	@Override
	protected void onDestroy() {
		// The adapter releases its images before the activity is destroyed. The null check covers
		// a destroy that happens before initLayout assigned it.
		if(adapter != null){
			adapter.recycleResource();
		}
		super.onDestroy();
	}
	
	 public void initLayout(){
		 
		initTopBar(getResources().getString(R.string.top_title_sys_skin));
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		tvPage = (TextView)findViewById(R.id.tv_page);
		tvName = (TextView)findViewById(R.id.tv_name);
		
		btnSave = (Button)findViewById(R.id.btn_switch);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchSkin();
			}
		});
		
		gallery = (GalleryFlow) findViewById(R.id.gallery);
		adapter = new ImageAdapter(this, skinsId);
		// Reflections are built before the adapter is attached, so the gallery's first draw
		// already has them.
		adapter.createReflectedImages();
		gallery.setFadingEdgeLength(0);
		// Negative spacing makes neighbouring previews overlap by 70 pixels.
		gallery.setSpacing(-70);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedSkin = position;
				// Position is 0-based, so selecting the second skin shows "2/3".
				tvPage.setText(new StringBuilder(String.valueOf(selectedSkin+1)).append("/").append(skinsId.length).toString());
				tvName.setText(skinsName[selectedSkin]);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	private void initData(){
		try {
			Map initParams = getInitParams();
			if(initParams != null){
				String skin = (String)initParams.get("skin");
				// A missing or unrecognised saved code leaves selectedSkin at 0. Any exception
				// while reading the params is printed and the gallery still selects that default.
				for(int i=0;i<skinsCode.length;i++){
					if(skinsCode[i].equals(skin)){
						selectedSkin = i;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//初始化当前皮肤
		gallery.setSelection(selectedSkin);
	}
	
	private void switchSkin(){
		Map<String,String> userNameMap = new HashMap<String,String>();
		// Stores the skin code, not the index or display name, because initData matches on the
		// code next time.
		userNameMap.put("skin",skinsCode[selectedSkin]);
		savaInitParams(userNameMap);
		NmaSkinManager.initSkinResource(this);
		finish();
	}
}
