/*
 * Form for creating or editing an external mail account. A non-blank MAIL_ACCOUNT_ID extra
 * switches to edit mode, which loads the saved account in AccountEditAsy and fills the form;
 * otherwise the form starts empty. The mail-domain spinner can also be opened from a button and an
 * edit text, and it lists the configured domains with an "@" prefix. The selected position drives
 * both the hint text and the site code 00A–00J sent to the server. Saving validates the account
 * name on the UI thread, then AccountAddAsync submits through OutMailClient.newAccount and, on
 * success, replaces the account list screen with a fresh one.
 */
package com.bribetor.ydjw.activity.outMail;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.OutMailClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OutMailAccountAddActivity extends BaseActivity {
  private EditText accountText;
  private EditText mailAccountText;
  private EditText  mailAccountpwd;
  private Spinner typeSpinner;
  private CheckBox messageNotice;
  private CheckBox useState;
  private ArrayAdapter<String> adapter;
  private String[] types;
  private List<String> list = new ArrayList<String>();
  private Button submitButton;
  private String account;
  private String mailAccount;
  private String spinnerText;
  private String messageState;
  private String accountState;
  private OutMailClient outMailClient = new OutMailClient();
  private String msg;
  private Map detail;
  private EditText typeEditText;
  private Button typeButton;
  private Boolean ifFirst = false;
  /**
   * Blank for a new account; in edit mode holds the id that both the detail request and the save
   * request send.
   */
  private String accountId="";
  private String accountpwd="";
  /**
   * Success text for the save toast, chosen in onCreate according to edit or new mode.
   */
  private String message="";
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.mail_out_account_add);
    accountId = getIntent().getStringExtra("MAIL_ACCOUNT_ID");
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    accountText = (EditText) findViewById(R.id.mail_out_accout);      //账号名称
    mailAccountText = (EditText) findViewById(R.id.mail_out_mailaccout);//邮箱地址
    mailAccountpwd = (EditText)findViewById(R.id.mail_out_password);
    typeSpinner = (Spinner) findViewById(R.id.out_mail_type_msg);     //邮箱类型
    submitButton = (Button)findViewById(R.id.out_mail_save_btn);      //保存按钮
    messageNotice = (CheckBox) findViewById(R.id.out_mail_message_notice);			//短信通知状态
    useState = (CheckBox) findViewById(R.id.out_mail_accout_state);	//账号开通状态
	    
    // A non-blank id means edit mode: the saved account is fetched right away so the form is
    // filled before the user changes it.
    if (StringHelper.isNotBlank(accountId))
	    {
	      // 编辑  标题设置
	      initTopBar("编辑账户");
	      message="编辑账户成功";
	      new AccountEditAsy().execute("");
	    }
	    else
	    {
	      // 新建  标题设置
	      initTopBar("新建账户");
	      message="新建账户成功";
	    }
    types=getResources().getStringArray(R.array.out_mail_type);
    // Each configured domain is shown with an @ prefix, so an entry x.com becomes @x.com;
    // AccountAddAsync later compares the selection against these prefixed strings.
    for(String s : types) {
    	s="@"+s;
    	list.add(s);
    }
    adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, list);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    typeSpinner.setAdapter(adapter);
    submitButton.setOnClickListener(btnOnClickListener);
    typeButton = (Button) findViewById(R.id.mailout_add_type_btn);
    typeEditText = (EditText) findViewById(R.id.mail_out_type);
    typeButton.setOnClickListener(typeChooseClickListener);
    typeEditText.setOnClickListener(typeChooseClickListener);
    typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if ( ifFirst) {

					typeEditText
							.setHint("点击选择邮箱类型");
					ifFirst = false;
				} else {
					 // Positions 0 to 9 map to fixed domain hints; this assumes the string array
					 // lists domains in the same order, and it must stay in step with the codes
					 // used in AccountEditAsy and AccountAddAsync.
					 if (position == 0) {

						 typeEditText
								.setHint("@189.cn");

					} else if (position == 1) {
						 typeEditText
								.setHint("@163.com");

					} else if (position == 2) {

						 typeEditText
								.setHint("@126.com");

					} else if (position == 3) {

						 typeEditText
								.setHint("@qq.com");

					} else if (position == 4) {

						 typeEditText
								.setHint("@yahoo.cn");

					} else if (position == 5) {

						 typeEditText
								.setHint("@sohu.com");

					} else if (position == 6) {

						 typeEditText
								.setHint("@gmail.com");

					} else if (position == 7) {

						 typeEditText
								.setHint("@yahoo.com.cn");

					} else if (position == 8) {

						 typeEditText
								.setHint("@sina.com");

					} else if (position == 9) {

						 typeEditText
								.setHint("@hotmail.com");

					} 
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
  }

  /**
   * Shared by the type button and the type edit text, so tapping either opens the spinner's
   * dropdown.
   */
  private OnClickListener typeChooseClickListener = new OnClickListener() {
	    @Override
	    public void onClick(View v)
	    {
	      typeSpinner.performClick();
	    }
	  };
 
  private OnClickListener btnOnClickListener = new OnClickListener(){

    @Override
    public void onClick(View v)
    {
    	       // The trimmed name is kept in a field because AccountAddAsync sends it later.
    	       account = accountText.getText().toString().trim();
    		
	    		//验证名称
		    if(account != null && !account.equals(""))
		    {
		      // A name of 51 characters is rejected here, while exactly 50 passes; the error is
		      // set on the field and no request is sent.
		      if (account.length() > 50)
		      {
		        accountText.setError("账户名称过长！");
		        return;
		      }
		      // Any angle bracket anywhere in the name blocks the save.
		      if(account.indexOf("<") != -1 || account.indexOf(">") != -1 ) {
		    	  accountText.setError("请不要输入非法字符！");
			        return;
		      }
		     
		    }
		    else
		    {
		      // Reached when the trimmed name is empty, so a name made only of spaces is rejected
		      // too.
		      accountText.setError("账户名称不能为空！");
		      return;
		    }
		    
		    // Only a name that passed every check reaches the submit task; the other fields are
		    // read inside the task.
		    new AccountAddAsync().execute("");
    }  
  };
  private class AccountEditAsy extends AsyncTask<String,Integer,Boolean>{
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
    }
    @Override
    protected Boolean doInBackground(String... params)
    {
      boolean isSuccessed = false;
      try
      {
        resInfo = outMailClient.accountView(accountId);
        // A server-side failure still returns true and only saves msg; onPostExecute tells the two
        // cases apart by re-checking resInfo, and false means the request threw.
        if(resInfo != null && resInfo.getSuccess() == 0)
        {
          detail = resInfo.getData();
          isSuccessed = true;
        }else{
          msg = resInfo.getMsg();
          isSuccessed = true;
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      return isSuccessed;
    }
    @Override
    protected void onPostExecute(Boolean result)
    {
      super.onPostExecute(result);
      try{
        if(result){
        	if(resInfo == null || resInfo.getSuccess() != 0){
        	  showToast(resInfo.getMsg(), Toast.LENGTH_LONG);
        	  return;
        	}
        	// Site codes 00A to 00J select spinner positions 0 to 9, matching the hint order
        	// above; a blank code falls back to position 0, and an unrecognised code leaves the
        	// selection unchanged.
        	String mailType=detail.get("MAIL_ACCOUNT_SITE").toString();
        	if(StringHelper.isNotBlank(mailType)){
            if(mailType.equals("00A")){
            	typeSpinner.setSelection (0);
              
          }else if(mailType.equals("00B")){
          	typeSpinner.setSelection (1);
            
          }else if(mailType.equals("00C")){
          	typeSpinner.setSelection (2);
            
          }else if(mailType.equals("00D")){
          	typeSpinner.setSelection (3);
            
          }else if(mailType.equals("00E")){
          	typeSpinner.setSelection (4);
            
          }else if(mailType.equals("00F")){
          	typeSpinner.setSelection (5);
            
          }else if(mailType.equals("00G")){
          	typeSpinner.setSelection (6);
            
          }else if(mailType.equals("00H")){
          	typeSpinner.setSelection (7);
            
          }else if(mailType.equals("00I")){
          	typeSpinner.setSelection (8);
            
          }else if(mailType.equals("00J")){
          	typeSpinner.setSelection (9);
            
          }
        }else{
        	typeSpinner.setSelection (0);
        }
        if(resInfo == null || resInfo.getSuccess() != 0){
          showToast(resInfo.getMsg(), Toast.LENGTH_LONG);
        }else{
          
          accountText.setText(detail.get("MAIL_ACCOUNT_NAME").toString());
          mailAccountText.setText(detail.get("USER_ACCOUNT").toString());
          
          // Both flags use 00A for "on"; any other value leaves the checkbox untouched.
          String messageState=detail.get("MAIL_SMS_STATE").toString();
          String accountState=detail.get("MAIL_ACCOUNT_STATE").toString();
          if("00A".equals(messageState))
          {
            messageNotice.setChecked(true);
            
          }
          if("00A".equals(accountState)){
          	useState.setChecked(true);
          	
          }
          // The stored password is not shown; the field is cleared, so whatever is typed here is
          // what the next save sends.
          mailAccountpwd.setText("");
        }
       }else{
          showToast("账号详情获取失败！", Toast.LENGTH_LONG);
        }
      }catch(Exception e){
        e.printStackTrace();
      }
    }
  }
  /**
   * 新增账户提交 异步任务
   *
   */
  private class AccountAddAsync extends AsyncTask<String, Integer, Boolean> {

    @Override
    protected void onPreExecute()
    {
      // The final true makes the dialog indeterminate; it is closed in onPostExecute's finally
      // block.
      progressDialog = ProgressDialog.show(OutMailAccountAddActivity.this, "新增账户提交", "新增账户提交中...", true);
    }

    @Override
    protected Boolean doInBackground(String... params)
    {

      try
      {
    	    // The selected text, e.g. @qq.com, is turned into site code 00D; text matching none of
    	    // the ten domains falls back to 00A.
    	    spinnerText = typeSpinner.getSelectedItem().toString();
    	    mailAccount = mailAccountText.getText().toString().trim();    
    	    String mailType;
    	    //邮箱类型
    	    if(spinnerText.equals("@189.cn")){
    	      mailType = "00A";
    	    }else if(spinnerText.equals("@163.com")){
    	      mailType = "00B";
    	    }else if(spinnerText.equals("@126.com")){
    	      mailType = "00C";
    	    }else if(spinnerText.equals("@qq.com")){
    	      mailType = "00D";
    	    }else if(spinnerText.equals("@yahoo.cn")){
    	      mailType = "00E";
    	    }else if(spinnerText.equals("@sohu.com")){
    	      mailType = "00F";
    	    }else if(spinnerText.equals("@gmail.com")){
    	      mailType = "00G";
    	    }else if(spinnerText.equals("@yahoo.com.cn")){
    	      mailType = "00H";
    	    }else if(spinnerText.equals("@sina.com")){
    	      mailType = "00I";
    	    }else if(spinnerText.equals("@hotmail.com")){
    	      mailType = "00J";
    	    }else{
    	      mailType = "00A";
    	    }
    	    //信息通知状态
    	    messageState = messageNotice.isChecked() ? "00A" : "";
    	    //账号开通状态
    	    accountState = useState.isChecked() ? "00A" : "";
    	    // Checkbox states above are encoded as 00A when checked and as an empty string
    	    // otherwise, the same codes AccountEditAsy reads back; the password is trimmed before
    	    // sending.
    	    accountpwd=mailAccountpwd.getText().toString().trim();
        // One call serves both modes: accountId is blank for a new account and holds the existing
        // id when editing.
        resInfo = outMailClient.newAccount(accountId,account,mailAccount,mailType,accountpwd,messageState,accountState);

        // A rejected save keeps the server message in msg for onPostExecute to toast.
        if (resInfo == null || resInfo.getSuccess() != 0){
          msg = resInfo.getMsg();
          return false;
        }
        else
          return true;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // Reached only after an exception, in which case msg keeps whatever it held before.
      return false;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
      try
      {
        if (result)
        {
           
          showToast(message, 2000);
          
          // The existing list screen is closed through its static reference and a new one is
          // started, so the list is rebuilt after the save before this form finishes.
          OutMailAccountListActivity.account_list_activity.finish();
          Intent i= new Intent(OutMailAccountAddActivity.this, OutMailAccountListActivity.class);
          startActivity(i);
          OutMailAccountAddActivity.this.finish();

        }
        else
        {
          showToast(msg, 2000);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // Also catches failures while closing or starting the list screen, and shows the exception
        // message.
        showToast(e.getMessage(), Toast.LENGTH_SHORT);
      }
      finally
      {
        // Checked for null because this runs on every path out of onPostExecute.
        if (progressDialog != null)
          progressDialog.dismiss();// 关闭进度条
      }
    }
  }
}
