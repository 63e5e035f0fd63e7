/*
 * Supplies the menu grid: each cell is inflated fresh, labelled from its Module, given a count
 * badge read from static Cache counters, and given an icon stretched to the width and height
 * passed to the constructor. One shared click listener reads the Module back from the view tag and
 * posts the navigation work to the adapter's Handler. There the module id is mapped to an activity
 * class to start. One id instead opens an external mail app or offers a download dialog, and any
 * id not matched shows a short toast.
 */
package com.bribetor.ydjw.adapter;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.calendar.CalendarActivity;
import com.bribetor.ydjw.activity.collaborate.CollborateMainActivity;
import com.bribetor.ydjw.activity.contact.ConUnitActivity;
import com.bribetor.ydjw.activity.doc.DocListActivity;
import com.bribetor.ydjw.activity.info.DocumentManagerActivity;
import com.bribetor.ydjw.activity.mail.MailListActivity;
import com.bribetor.ydjw.activity.meeting.MeetingListActivity;
import com.bribetor.ydjw.activity.message.MesSendActivity;
import com.bribetor.ydjw.activity.notice.NoticeMainActivity;
import com.bribetor.ydjw.activity.sys.CustomServiceActivity;
import com.bribetor.ydjw.activity.sys.FeedbackActivity;
import com.bribetor.ydjw.activity.sys.HelpActivity;
import com.bribetor.ydjw.activity.sys.ModifyPasswordActivity;
import com.bribetor.ydjw.activity.sys.SwitchSkinActivity;
import com.bribetor.ydjw.activity.sys.SwitchUserActivity;
import com.bribetor.ydjw.activity.task.TaskListActivity;
import com.bribetor.ydjw.domain.Module;

import java.util.List;

public class ModelsAdapter extends BaseAdapter {
	/**
	 * Created on the thread that builds the adapter. Clicks post their navigation through it, so
	 * the work runs later from that thread's message queue rather than inside the click callback.
	 */
	protected Handler handler = new Handler();
	private LayoutInflater mInflater;
	private List<Module> itemList;
	private Context mContext;
	
	/**
	 * Target icon size in pixels, used by dealImage for every cell. The constructor takes the
	 * height before the width.
	 */
	private int newHeight;
	private int newWidth;
	
	public ModelsAdapter(Context context, List<Module> ls,int height,int width) {
		mInflater = LayoutInflater.from(context);
		itemList = ls;
		mContext = context;
		newHeight = height;
		newWidth = width;
	}

	public int getCount() {
		return itemList.size();
	}

	/**
	 * Returns the position itself, not the Module. The Module for a cell is reached through the
	 * view's tag instead.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call inflates a new cell and decodes a new bitmap.
		View itemView = mInflater.inflate(R.layout.layout_model_item, null);
		Module m = itemList.get(position);
		int rsId = m.icon;
		String id = m.id;
		String rdName = m.name;
		ViewHolder holder = new ViewHolder();
		holder.ItemImage = (ImageView) itemView.findViewById(R.id.iv_icon);
		holder.ItemText = (TextView) itemView.findViewById(R.id.tv_name);
		holder.ItemTip = (TextView) itemView.findViewById(R.id.tv_tip);
		holder.ItemText.setText(rdName);
		
		
		dealTip(id,holder.ItemTip);
		dealImage(holder.ItemImage,rsId);
		
		// The tag carries the Module so the single shared listener can tell which cell was
		// clicked.
		itemView.setTag(m);
		itemView.setOnClickListener(onClickListener);
		return itemView;
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener(){
		public void onClick(final View view) {
			handler.post(new Runnable(){
				@Override
				public void run() {
					final Module m = (Module) view.getTag();
					// A Module with a null id does nothing when clicked.
					if(m.id != null){
						Class cls = null;
						Intent intent = new Intent();
						if("menu_personal_contacts".equals(m.id)){
							cls = ConUnitActivity.class;
						}else if("menu_personal_message".equals(m.id)){
							cls = MesSendActivity.class;
						}else if("menu_personal_infos".equals(m.id)){
							cls = NoticeMainActivity.class;
						}else if("menu_personal_schedule".equals(m.id)){
							cls = CalendarActivity.class;
						}else if("menu_personal_netmail".equals(m.id)){
							// This id starts no in-app activity. to189Mail handles it, and the
							// return skips the cls check and the toast below.
							to189Mail();
							return;
						}else if("menu_personal_document".equals(m.id)){
							cls = DocumentManagerActivity.class;
						}else if("menu_office_approval".equals(m.id)){
							cls = CollborateMainActivity.class;
						}else if("menu_office_meeting".equals(m.id)){
							cls = MeetingListActivity.class;
						}else if("menu_office_mail".equals(m.id)){
							cls = MailListActivity.class;
						}else if("menu_office_docin".equals(m.id)){
							cls = DocListActivity.class;
							// Both document ids open the same list activity, and only the DOC_KIND
							// extra distinguishes the incoming kind from the outgoing kind.
							intent.putExtra("DOC_KIND", Constants.DOC_KIND_IN);
						}else if("menu_office_docout".equals(m.id)){
							cls = DocListActivity.class;
							intent.putExtra("DOC_KIND", Constants.DOC_KIND_OUT);
						}else if("menu_office_task".equals(m.id)){
							cls = TaskListActivity.class;
						}else if("menu_settings_password".equals(m.id)){
							cls = ModifyPasswordActivity.class;
						}else if("menu_settings_cguser".equals(m.id)){
							cls = SwitchUserActivity.class;
						}else if("menu_settings_skin".equals(m.id)){
							cls = SwitchSkinActivity.class;
						}else if("menu_settings_service".equals(m.id)){
							cls = CustomServiceActivity.class;
						}else if("menu_settings_qqservice".equals(m.id)){
							cls = CustomServiceActivity.class;
						}else if("menu_settings_feedback".equals(m.id)){
							cls = FeedbackActivity.class;
						}else if("menu_settings_help".equals(m.id)){
							cls = HelpActivity.class;
						}
						
						// Any id not matched above leaves cls null and falls through to the toast.
						if(cls != null){
							intent.setClass(mContext, cls);
							mContext.startActivity(intent);
						}
						else{
							Toast.makeText(mContext, "功能建设中,敬请期待!", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	};
	
	private void to189Mail(){
		try {
			// If the package is installed, one of its activities is launched by explicit
			// component. Otherwise a yes/no dialog is shown, and choosing yes opens a download
			// page with ACTION_VIEW. Any exception is swallowed, so a failed launch leaves the
			// click with no visible effect.
			if(AndroidHelper.isInstalled(mContext, "com.corp21cn.mail189")){
				Intent intent = new Intent();
				ComponentName comp = new ComponentName("com.corp21cn.mail189", "com.corp21cn.mailapp.activity.ClientIntroducePage");
				intent.setComponent(comp);
				mContext.startActivity(intent);
			}else{
				new AlertDialog.Builder(mContext)
				.setTitle("提示")
				.setMessage("您尚未安装189邮箱客户端，是否下载？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								"android.intent.action.VIEW",
								Uri.parse("http://mail.189.cn/download/189mail.jsp"));
						mContext.startActivity(intent);
					}
				})
				.setNegativeButton("否",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		}catch(Exception e){
		}
	}
	
	private void to400Service(){
		try{
			Resources resources = mContext.getResources();
			// Dashes are stripped from the service number resource before it becomes a tel: URI,
			// so "400-123-4567" becomes "tel:4001234567". ACTION_CALL then dials directly without
			// a confirmation screen. Exceptions are swallowed.
			Uri uri = Uri.parse("tel:"+resources.getString(R.string.tel_service).replace("-", ""));
			Intent it = new Intent(Intent.ACTION_CALL, uri);
			mContext.startActivity(it);
		}catch(Exception e){
		}
	}
	
	/**
	 * Groups the three child views of one cell while getView fills them in.
	 */
	class ViewHolder {
		ImageView ItemImage;
		TextView ItemText;
		TextView ItemTip;
	}
	
	/**
	 * 处理提示信息
	 */
	private void dealTip(String id,TextView tip){
		// Ids with no counter keep 0, so their badge stays hidden.
		int count = 0;
		if("menu_office_approval".equals(id)){
			count = Cache.colUndoCount;
		}else if("menu_office_docin".equals(id)){
			count = Cache.docInCount;
		}else if("menu_office_docout".equals(id)){
			count = Cache.docOutCount;
		}else if("menu_office_meeting".equals(id)){
			count = Cache.meetingCount;
		}else if("menu_office_mail".equals(id)){
			count = Cache.mailCount;
		}else if("menu_personal_infos".equals(id)){
			count = Cache.infoCount;
		}else if("menu_personal_schedule".equals(id)){
			count = Cache.calendarCount;
		}
		
		// Only positive counts show a badge. GONE, rather than INVISIBLE, lets the hidden badge
		// take no space.
		if(count > 0){
			tip.setText(String.valueOf(count));
			tip.setVisibility(View.VISIBLE);
		}else{
			tip.setVisibility(View.GONE);
		}
	}
	
	private void dealImage(ImageView iv,int rsId){
		Resources res =mContext.getResources();
		// The raw resource is decoded at full size, then each axis is scaled independently, so the
		// aspect ratio is not kept. For example, a 96x48 source with a 72x72 target scales by 0.75
		// horizontally and 1.5 vertically, giving 72x72. The final true enables filtering while
		// scaling.
		Bitmap bm = BitmapFactory.decodeStream(res.openRawResource(rsId));
		int width = bm.getWidth();
		int height = bm.getHeight();
		int newW = newWidth;
		int newH = newHeight;
		float scaleWidth = ((float) newW) / width;
		float scaleHeight = ((float) newH) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
		iv.setImageBitmap(newbm);
	}
}
