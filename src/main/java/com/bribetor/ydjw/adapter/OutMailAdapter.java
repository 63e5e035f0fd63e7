/*
 * Lists external mail accounts. Each row shows the account name, an address built from the user
 * account plus a domain suffix chosen by site code, and a matching icon. Tapping a row's icon
 * toggles a sliding bar of edit, delete and view actions, and the adapter remembers the open bar
 * so that opening one closes the previous one. Delete stores the account id in a field and runs an
 * AsyncTask that calls the mail client behind a progress dialog, then returns to the account list
 * on success.
 */
package com.bribetor.ydjw.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.outMail.OutMailAccountAddActivity;
import com.bribetor.ydjw.activity.outMail.OutMailAccountListActivity;
import com.bribetor.ydjw.activity.outMail.OutMailListActivity;
import com.bribetor.ydjw.client.OutMailClient;

import java.util.List;
import java.util.Map;

/**
 * 第三方邮箱帐户适配器
 *
 */
public class OutMailAdapter extends BaseAdapter{
    private Context context;
    private List<Map<String,String>> data;
    private LayoutInflater inflater;
    // 账户ID
    private String accountId = "";
    private OutMailClient outMailClient = new OutMailClient();
    protected ResponseObject resInfo = null;
    protected ProgressDialog progressDialog;
    // 当前展开的操作栏
    private int curOpt = -1;
    /**
     * Layout of the currently open bar, kept so it can be closed when another row's bar opens.
     */
    private LinearLayout curView = null;

    public OutMailAdapter(Context context,List<Map<String,String>> data) {
        this.context = context;
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /***
     * 设置不同的邮箱
     */
    public View getView(final int position,View convertView,ViewGroup parent) {
        final Map<String,String> map = data.get(position);
        View view = inflater.inflate(R.layout.mail_out_account_child_list, null);
        TextView nameView = (TextView)view.findViewById(R.id.name);
        TextView accountView = (TextView)view.findViewById(R.id.account);
        nameView.setText(map.get("MAIL_ACCOUNT_NAME"));
        String mailType = map.get("MAIL_ACCOUNT_SITE").toString();
        String temp = "";
        // Default icon. A site code matching none of the branches keeps this icon and an empty
        // suffix.
        int imageIcon = R.drawable.one_eight_night;
        if (mailType.equals("00A")) {// 189
            temp = "@189.cn";
        }else if(mailType.equals("00B")){// 163
        	temp="@163.com";
        	imageIcon = R.drawable.one_six_three;
        }else if(mailType.equals("00C")){// 126
        	temp="@126.com";
        	imageIcon = R.drawable.one_two_six;
        }else if(mailType.equals("00D")){// QQ
        	temp="@qq.com";
        	imageIcon = R.drawable.qq;
        }else if(mailType.equals("00E")){// YAHOO1
        	temp="@yahoo.cn";
        	imageIcon = R.drawable.yahoo;
        }else if(mailType.equals("00F")){// SOHU
        	temp="@sohu.com";
        	imageIcon = R.drawable.sohu;
        }else if(mailType.equals("00G")){// GMAIL
        	temp="@gmail.com";
        	imageIcon = R.drawable.gmail;
        }else if(mailType.equals("00H")){// YAHOO2
        	temp="@yahoo.com.cn";
        	imageIcon = R.drawable.yahoo;
        }else if(mailType.equals("00I")){// SINA
        	temp="@sina.com";
        	imageIcon = R.drawable.sina;
        }else if(mailType.equals("00J")){// HOTMAIL
        	temp="@hotmail.com";
        	imageIcon = R.drawable.hotmail;
        }
        accountView.setText(map.get("USER_ACCOUNT")+temp);
        ImageView icon = (ImageView)view.findViewById(R.id.icon);
        ImageView iconImage = (ImageView)view.findViewById(R.id.icon_image);
        // 帐户图标设定
        iconImage.setBackgroundResource(imageIcon);

        // 编辑或删除
        final LinearLayout opt = (LinearLayout)view.findViewById(R.id.contact_opt);
        final TextView toEdit = (TextView)opt.findViewById(R.id.tophone);
        final TextView toDel = (TextView)opt.findViewById(R.id.tomsg);
        final TextView toView = (TextView)opt.findViewById(R.id.toview);
        icon.setOnClickListener(new View.OnClickListener() {
            String flag;

            public void onClick(View v) {
                // When a different row's icon is tapped, the previously open bar is hidden and
                // re-tagged "gone" so its next tap opens it again.
                if (curView == null) {
                    curView = opt;
                } else if (curView != opt) {
                    curView.setVisibility(View.GONE);
                    curView.setTag("gone");
                    curView = opt;
                }
                flag = (String) opt.getTag();
                // Only the exact tag "gone" opens the bar, and any other tag value closes it.
                if (flag.equals("gone")) {
                    opt.setVisibility(View.VISIBLE);
                    opt.setTag("visibility");
                    curOpt = position;
                    // 设置效果
                    Animation animation = new TranslateAnimation(400f, 0.1f, 0, 0);
                    animation.setDuration(500);
                    toEdit.setAnimation(animation);
                    toDel.setAnimation(animation);
                    toView.setAnimation(animation);
                } else {
                    opt.setVisibility(View.GONE);
                    opt.setTag("gone");
                }

            }
        });
        toEdit.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Looks the row up again at click time from the position captured when the view
                // was built.
                Map<String,String> map = data.get(position);
                Intent intent = new Intent(context, OutMailAccountAddActivity.class);
                intent.putExtra("MAIL_ACCOUNT_ID", map.get("MAIL_ACCOUNT_ID"));
                context.startActivity(intent);
            }
        });
        toDel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Map<String,String> map = data.get(position);
                accountId = map.get("MAIL_ACCOUNT_ID").toString();
                // The empty-string argument is not used, because doInBackground takes the id from
                // accountId.
                new deleteAccountAsync().execute("");
            }
        });
        toView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Intent intent = new Intent(context, OutMailListActivity.class);
                intent.putExtra("MAIL_ACCOUNT_ID", map.get("MAIL_ACCOUNT_ID"));
                context.startActivity(intent);
            }
        });

        // Rows are inflated fresh on each call, so this reopens the remembered bar after the list
        // redraws. Its tag becomes "visible", which is not "gone", so the next tap closes it.
        if (curOpt != -1) {
            if (curOpt == position) {
                opt.setVisibility(View.VISIBLE);
                opt.setTag("visible");
            }
        }
        return view;
    }

    /** 删除账户实现类 **/
    private class deleteAccountAsync extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute(){
            progressDialog = ProgressDialog.show(context, "","账户删除中,请稍后...");
        }
        @Override
        protected Boolean doInBackground(String... params) {
            // The result is true whenever deleteAccount returns without throwing. The response
            // stored in resInfo is not inspected here.
            Boolean b = false;
            try {
                resInfo = outMailClient.deleteAccount(accountId);
                b = true;
            } catch (Exception e) {
                e.printStackTrace();
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // On false, no message is shown. The finally block dismisses the progress dialog
                // in both outcomes and after any exception.
                if(result){
                    Toast t = Toast.makeText(context,"账户删除成功", 2000);
                    t.show();
                    // 转到账户列表主页面
                    Intent intent =  new Intent(context,OutMailAccountListActivity.class);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                Toast t = Toast.makeText(context, e.getMessage() , 2000);
                t.show();
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
