/*
 * Builds entries for modules, each with a scaled icon, a name and an optional count badge, and
 * opens the module's list screen when one is tapped. getView finds the icon by name through
 * reflection on R.drawable and scales it to the sizes given to the constructor. It reads the badge
 * count from the shared Cache.mapCollborate map by module id. The row's module is stored as the
 * view tag, so one shared click listener can tell which entry was tapped.
 */
package com.bribetor.ydjw.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.util.Cache;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.collaborate.CollborateListActivity;
import com.bribetor.ydjw.domain.CollborateModule;

import java.util.List;
import java.util.Map;

public class CollborateAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<CollborateModule> itemList;
	/**
	 * Read from Cache once, when the adapter is built; counts are keyed by module id.
	 */
	private Map collborate = Cache.mapCollborate;
	private Context mContext;
	private int newHeight;
	private int newWidth;

	public CollborateAdapter(Context context, List<CollborateModule> list,int newHeight,int newWidth) {
		this.mInflater = LayoutInflater.from(context);
		this.itemList = list;
		this.mContext = context;
		this.newHeight = newHeight;
		this.newWidth = newWidth;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, rather than the module.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.layout_model_item, null);
		ViewHolder holder;// 视图容器
		CollborateModule m  = itemList.get(position);
		// The module's icon string is used as the name of a drawable field.
		int imageResId = getResourceId(m.icon);
		String imageName = m.icon;
		String temId = m.id;
		holder = new ViewHolder();

		holder.ItemImage = (ImageView) view.findViewById(R.id.iv_icon);
		holder.ItemText = (TextView) view.findViewById(R.id.tv_name);
		holder.ItemTip = (TextView) view.findViewById(R.id.tv_tip);

		// 设置文字和图片
		holder.ItemText.setText(m.name);
		dealTip(temId, holder.ItemTip);
		dealImage(holder.ItemImage, imageResId,newHeight,newWidth);
		// 新增点击事件
		view.setTag(m);
		view.setOnClickListener(onClickListener);

		return view;
	}
	
	/**
	 * Any failure to find or read the field, such as an unknown or null name, falls back to
	 * menu_office_approval, so a row always gets an image.
	 */
	private int getResourceId(String imageName) {
		int imageResId = R.drawable.menu_office_approval;
		try {
			imageResId = R.drawable.class
					.getField(imageName).getInt(null);
		} catch (Exception e) {
			imageResId = R.drawable.menu_office_approval;
		}
		return imageResId;
	}

	/**
	 * The decoded bitmap is stretched separately on each axis: the third argument becomes its
	 * width and the fourth its height. For example, a 96 by 64 image given 48 and 48 gets scales
	 * 0.5 and 0.75.
	 */
	private void dealImage(ImageView iv, int rsId,int newWidth,int newHeight){
		Resources res = mContext.getResources(); // 获得res资源对象  
        Bitmap bm = BitmapFactory.decodeStream(res.openRawResource(rsId));  
  
		// 获得图片宽高
		int bmWidth = bm.getWidth();
		int bmHeight = bm.getHeight();
		int newWidth1 = newWidth;
		int newHeight1 = newHeight;
		float scaleWidth = ((float) newWidth1) / bmWidth;  
        float scaleHeight = ((float) newHeight1) / bmHeight;  
        // 设置缩放比例  
        Matrix matrix = new Matrix();  
        matrix.postScale(scaleWidth, scaleHeight);  
        // 建立新的bitmap，其内容是对原bitmap的缩放后的图
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, bmWidth, bmHeight, matrix, true);  
		// 显示缩放后的图片
		iv.setImageBitmap(newbm);
	}

	class ViewHolder {
		ImageView ItemImage;// 图片资源
		TextView ItemText;// 条目名称
		TextView ItemTip;
	}
	
	private void dealTip(String id,TextView tip){
		
		int count = 0;
		
		if(collborate != null && collborate.get(id) != null){
			// The cached value is turned to text and parsed, so a value that is not a whole number
			// makes parseInt throw.
			count = Integer.parseInt(collborate.get(id).toString());
		}
		
		// Zero or a missing entry hides the badge entirely instead of showing 0.
		if(count > 0){
			tip.setText(String.valueOf(count));
			tip.setVisibility(View.VISIBLE);
		}else{
			tip.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Created on the thread that builds the adapter, so posted work runs on that thread's looper.
	 */
	protected Handler handler = new Handler();
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// Starting the activity is posted, so it runs after the click handling has returned.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					CollborateModule m = (CollborateModule)view.getTag();
					Intent intent = new Intent();
					// The module id and name travel as extras to CollborateListActivity.
					intent.putExtra("DOCUMENT_TEM_TYPE", m.id);
					intent.putExtra("TEM_TYPE_NAME", m.name);
					intent.setClass(mContext, CollborateListActivity.class);
					mContext.startActivity(intent);
				}
			});
		}
	};
	
}
