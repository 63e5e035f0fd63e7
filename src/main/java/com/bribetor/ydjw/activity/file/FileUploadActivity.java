/*
 * Lets the user pick a file from the camera, the image gallery or a file browser, uploads it as a
 * multipart form post, and returns the outcome to the caller. onCreate reads the intent extras and
 * starts the chooser chosen by operType. onActivityResult turns the chooser's answer into realFile
 * and starts FileUploadAsync. The task posts the file in the background to one of three addresses
 * chosen by uploadType, stores the parsed reply in ro, and on the main thread sets the activity
 * result and finishes. The external storage must be mounted or nothing is chosen.
 */
package com.bribetor.ydjw.activity.file;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Window;

import com.bribetor.http.FormFile;
import com.bribetor.http.SocketHttpRequester;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.util.Cache;
import com.bribetor.util.Configuration;
import com.bribetor.util.Constants;
import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.client.BaseClient;
import com.bribetor.ydjw.domain.FileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 附件上传
 *
 */
public class FileUploadActivity  extends BaseActivity{
	
	/**
	 * Keys for the intent extras; USER_ID, PARENT, GROUP_ID and OBJECT_ID are also used as the
	 * form parameter names in the upload.
	 */
	public static final String USER_ID = "userId";
	public static final String PARENT = "parent";
	public static final String GROUP_ID = "groupId";
	
	public static final String OBJECT_ID = "objectId";
	public static final String OPER_TYPE = "operType";				//操作类型参数名称：照相、相册或文件上传
	public static final String UPLOAD_TYPE = "uploadType";         //上传类型：附件／头像／文档
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int IMAGE_CHOOSE_RETURN = 11223344;
	public static final int TAKE_PHOTO_RETURN = 22334455;
	public static final int FILE_CHOOSE_RETURN = 33445566;
	

	/**
	 * uploadType values: 1 sends objectId to the attachment address, 2 sends the user id to the
	 * photo address with a fixed file name, and 3 sends user, parent and group to the document
	 * address.
	 */
	public static final int UPLOAD_TYPE_ONE = 1;
	public static final int UPLOAD_TYPE_TWO = 2;
	public static final int UPLOAD_TYPE_THREE = 3;
	
	/**
	 * Keys for the extras of the result intent; the file and object ids are read from the server
	 * reply under the same names.
	 */
	public static final String UPLOAD_RETURN_OBJECT_ID = "objectId";				//文件归属 
	public static final String UPLOAD_RETURN_FILE_ID = "fileId";				//文件上传后的唯一Id
	public static final String UPLOAD_RETURN_FILE_INFO = "fileInfo";				//文件基本信息
	
	public  ProgressDialog dialog = null;
	/**
	 * The process-wide handler in place before this activity, put back in onDestroy.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题栏 
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断内存卡是否存在
		if(sdCardExist){
			this.fileLimitSize = Cache.UPLOAD_FILE_LIMIT_SIZE;
			
			// A missing operType defaults to 3, the file browser; a missing uploadType gives -1,
			// which is refused below.
			this.operType = getIntent().getIntExtra(OPER_TYPE, UPLOAD_TYPE_THREE);
			this.uploadType = getIntent().getIntExtra(UPLOAD_TYPE, -1);
			// Only the extras each upload type sends are read; type 2 needs none because its user
			// id comes from Cache.SID at upload time.
			switch(this.uploadType){
			case 1:
				this.objectId = getIntent().getStringExtra(OBJECT_ID);
				break;
			case 2:
				break;
			case 3:
				this.parent = getIntent().getStringExtra(PARENT);
				this.groupId = getIntent().getStringExtra(GROUP_ID);
				break;
			}
			
			if(this.uploadType == -1){
				this.showToast("参数传递错误", 2000);
			    this.finish();
			}else{
				// operType 1 opens the camera, 2 opens the gallery and 3 opens
				// FileBrowserActivity; each answers in onActivityResult.
				switch(this.operType){
					case 1:
						this.initPhoto();
						break;
					case 2:
						this.initAlbum();
						break;
					case 3:
						this.intent = new Intent(FileUploadActivity.this, FileBrowserActivity.class);
						startActivityForResult(intent, FILE_CHOOSE_RETURN);
						break;
				}
			}
		}else{
			this.showToast("附件上传失败！请检查您的SD卡是否正常!", 2000);
			this.finish();
		}
		// This handler wraps the previous process-wide default; an out-of-memory error on the main
		// thread shows the low-memory message and closes this activity, and every uncaught
		// exception is then passed on to the previous handler, which is put back at destroy.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			 @Override
			 public void uncaughtException(Thread thread, Throwable ex) {
				 if(ex instanceof OutOfMemoryError && Looper.myLooper() == Looper.getMainLooper()){
					 FileUploadActivity.this.showToast("手机可用内存空间不足，上传附件失败!", 2000);
					 FileUploadActivity.this.finish();
				 }
				 if(defaultHandler != null){
					 defaultHandler.uncaughtException(thread, ex);
				 }
			 }
		});
	}
	
	private void initPhoto() {
		// Type 2 always uses the fixed avatar name; other types use a time-based name with spaces
		// and colons removed, so a time such as 12:30:05 becomes 123005.
		String fileName ="";
		if(this.uploadType == 2){
			fileName = Constants.HEAD_SCULPTURE;
		}else{
			fileName = "image"+TimeHelper.getCurrentTime().replace(" ", "").replaceAll(":", "")+".jpg";
		}
		// The camera image is written to this path later, when the camera result arrives.
		this.filePath = Environment.getExternalStorageDirectory()+Configuration.getPropertyByStr("client.filePath")+ File.separator + fileName;
        // No output location is given, so the camera returns its image as a bitmap in the "data"
        // extra.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, TAKE_PHOTO_RETURN);
    }
	
	private void initAlbum() {
		 Intent intent = new Intent();   
		 intent.setType("image/*");   
		 intent.setAction(Intent.ACTION_GET_CONTENT);   
		 startActivityForResult(intent, IMAGE_CHOOSE_RETURN);
    }

	@Override
	protected void onDestroy() {
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		super.onDestroy();
	}
	
	@Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The outer switch is on the result code and the inner one on the request code; each
	    // failure shows a toast and finishes.
	    switch(resultCode){
	    	case Activity.RESULT_OK:
	    		try{
	    			switch(requestCode){
	    		    	case IMAGE_CHOOSE_RETURN:
		    		    	try{
		    		    		if (data!=null) {
			    		    		Uri selectedImage = data.getData();
			    		    		try{
			    		    			String uriStr = selectedImage.toString();   
			    		    			if(uriStr.startsWith("file:///")){
			    		    				this.img_path = uriStr.substring(7, uriStr.length());  
			    		    			}else if(uriStr.startsWith("content://")){
			    		    				// A content Uri is resolved to a file path by reading
			    		    				// the DATA column of the first row the query returns.
			    		    				String[] proj = { MediaStore.Images.Media.DATA };  
			    		    				Cursor actualimagecursor = managedQuery(selectedImage,proj,null,null,null);  
				    		    			int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				    		    			actualimagecursor.moveToFirst();  
				    		    			this.img_path = actualimagecursor.getString(actual_image_column_index);  
				    		    			if(this.img_path.equals("")){
				    		    				this.showToast("该图片不能被上传!", 2000);
			    					    		this.finish();
			    					    		return;
				    		    			}
			    		    			}
			    		    			// realFile is set before the task starts because
			    		    			// doInBackground reads it from the field.
			    		    			this.realFile = new File(img_path);
			    		    			new FileUploadAsync().execute("");
			    		    		} catch(Exception e){
			    		    			e.printStackTrace();
			    		    		
			    		    			this.showToast("获取照片信息失败!", 2000);
			    			    		this.finish();
			    		    		}
		    		    		}else{
		    		    			this.showToast("您取消了上传操作!", 2000);
		    			    		this.finish();
		    		    		}
		    		    		
		    		    	}catch(Exception e){
		    		    		e.printStackTrace();
		    		    	
		    		    		this.showToast("获取照片信息失败", 2000);
		    			    	this.finish();
		    		    	}
	    		    		break;
	    		    	case TAKE_PHOTO_RETURN:
	    		    		try{
		    		    		// The returned bitmap is written as a quality-100 JPEG to
		    		    		// filePath, which becomes the file that is uploaded.
		    		    		Bitmap bitmap = (Bitmap)data.getExtras().get("data");
		    		    		FileOutputStream out = null;
		    		    		try {
		    		    			realFile = new File(this.filePath);
		    		    			this.realFile.createNewFile();
		    		    			out = new FileOutputStream(this.realFile);
		    		    			bitmap.compress(Bitmap.CompressFormat.JPEG,100, out);
		    		    			new FileUploadAsync().execute("");
		    		    		} catch (Exception e) {
		    		    			e.printStackTrace();
		    		    		
		    		    			this.showToast("获取照片信息失败", 2000);
		    			    		this.finish();
		    		    		} finally {
		    		    			if (out != null) {
		    		    				try {
		    		    				out.flush();
		    		    				} catch (IOException e) {
		    		    				e.printStackTrace();
		    		    				}
		    		    			}
		    		    		} 
	    		    		}catch(Exception e){
	    		    			e.printStackTrace();
 		    		    	
	    		    			this.showToast("获取照片信息失败", 2000);
	    			    		this.finish();
	    		    		}
	    		    		break;
	    		    		
	    		    	case FILE_CHOOSE_RETURN:
	    		    		try{
	    		    			// FileBrowserActivity hands back the chosen path in the
	    		    			// "file_path" extra.
	    		    			this.realFile = new File(data.getStringExtra("file_path"));
	    		    			new FileUploadAsync().execute("");
	    		    		}catch(Exception e){
	    		    			e.printStackTrace();
 		    		    	
	    		    			this.showToast("获取照片信息失败", 2000);
	    			    		this.finish();
	    		    		}
	    		    		break;
	    			}
	    		}catch(Exception e){
	    			e.printStackTrace();
    		    	
	    			this.showToast("获取照片信息失败", 2000);
		    		this.finish();
	    		}
	    		break;
	    	// Cancelling any of the three choosers ends the activity with the same message.
	    	case Activity.RESULT_CANCELED:
	    		try{
		    		switch(requestCode){
				    	case IMAGE_CHOOSE_RETURN:
				    		this.showToast("您取消了上传操作!", 2000);
				    		this.finish();
				    		break;
				    	case TAKE_PHOTO_RETURN:
				    		this.showToast("您取消了上传操作!", 2000);
				    		this.finish();
				    		break;
				    	case FILE_CHOOSE_RETURN:
				    		this.showToast("您取消了上传操作!", 2000);
				    		this.finish();
				    		break;
		    		}
	    		}catch(Exception e){
	    			e.printStackTrace();
    		    	
	    			this.showToast("获取照片信息失败", 2000);
		    		this.finish();
	    		}
	    		break;
	    }
	}
	
	/**
	 * Upload task: onPreExecute shows the progress dialog, doInBackground does the network post,
	 * and onPostExecute builds the result on the main thread.
	 */
	private class FileUploadAsync extends AsyncTask<String, Integer, Boolean> {
		
		@Override
		protected void onPreExecute() {  
			//显示进度条等操作  
			progressDialog= ProgressDialog.show(FileUploadActivity.this, "","正在上传文件，请稍候...");
		}  
		@Override  
		protected Boolean doInBackground(String... strings) {  
			try{
				String url = "";
				Map<String,String> param = new HashMap<String, String>();
				// Address and form fields follow uploadType.
				switch(uploadType){
					case 1:
						url = Cache.ATTACHMENT_UPLOAD_ADDRESS;
						param.put(OBJECT_ID, objectId);
						break;
					case 2:
						url = Cache.PHOTO_UPLOAD_ADDRESS;
						param.put(USER_ID, Cache.SID);
						break;
					case 3:
						url = Cache.DOCUMENT_UPLOAD_ADDRESS;
						param.put(USER_ID, Cache.SID);
						param.put(PARENT, parent);
						param.put(GROUP_ID, groupId);
						break;
				}
				// The name is URL-encoded with the platform default charset, so "a b.jpg" is sent
				// as "a+b.jpg"; the file goes in the "upload" field as application/octet-stream.
				FormFile formfile = new FormFile(URLEncoder.encode(realFile.getName()), realFile, "upload", "application/octet-stream");
				String result = SocketHttpRequester.post(url, param, formfile);
				//截取响应中的JSON部分
				result = result.substring(result.indexOf("{\""));
				// ro is a field so that onPostExecute can read the reply.
				ro = new BaseClient().getResult(result);
				return true;
			}catch(Exception e){
				// Any failure in the post or parsing leaves ro unset and keeps the exception
				// message.
				msg = e.getMessage();
				return false;
			}
		}  
		  
		@Override  
		protected void onPostExecute(Boolean result) {
			InputStream is = null;
			OutputStream out = null;
			try{
				// The outcome is judged from ro alone: no reply or a success code other than 0
				// counts as failure, and the server message is appended when present.
				if(ro == null || ro.getSuccess() != 0){
					String msg = "文件上传失败";
					if(ro != null){
						msg+="原因："+ro.getMsg();
					}
					showToast(msg,2000);
					setResult(Activity.RESULT_CANCELED);
			    	FileUploadActivity.this.finish();
				}else{
					FileUploadActivity.this.showToast("上传文件成功",2000);
					intent = new Intent();
					if(uploadType == 1){
						// For attachments the caller gets a FileInfo with the server file id,
						// local name, display size and extension.
						FileInfo fileInfo = new FileInfo();
						fileInfo.setFileId(ro.getString(UPLOAD_RETURN_FILE_ID));
						fileInfo.setFileName(realFile.getName());
						fileInfo.setFileSize(FileUploadActivity.this.getShowFileSize(realFile.length()));
						// The file type keeps the dot, for example ".jpg"; a name with no dot
						// gives an empty type.
						int dot = realFile.getName().lastIndexOf(".");
						// The file type keeps the dot, for example ".jpg"; a name with no dot
						// gives an empty type.
						fileInfo.setFileType(dot < 0 ? "" : realFile.getName().substring(dot));
						intent.putExtra(UPLOAD_RETURN_FILE_INFO, fileInfo);
						intent.putExtra(UPLOAD_RETURN_FILE_ID, ro.getString(UPLOAD_RETURN_FILE_ID));
						intent.putExtra(UPLOAD_RETURN_OBJECT_ID, ro.getString(UPLOAD_RETURN_OBJECT_ID));
					}else if(uploadType == 2 && operType == 2){
						is = new FileInputStream(img_path);                        
            			// When an avatar is picked from the gallery, the picked image is copied to
            			// the fixed avatar file, the same path the camera option writes to.
            			String filePath = Environment.getExternalStorageDirectory()+Configuration.getPropertyByStr("client.filePath")+ File.separator + Constants.HEAD_SCULPTURE;                        
            			File file = new File(filePath);                        
            			file.createNewFile();                                                        
            			out = new FileOutputStream(file); 
            			// Copies in 4 KB chunks until read returns -1 at end of stream.
            			byte[] bt = new byte[1024*4];   
            			int count=0;                           
            			while((count=is.read(bt)) != -1){                                 
            				out.write(bt, 0, count);                            
            			}       
            			out.flush();
					}
					// Types 2 and 3 return an intent without extras; only type 1 adds file
					// details.
					setResult(Activity.RESULT_OK, intent);
			    	FileUploadActivity.this.finish();
				}
			}catch(Exception e){
				e.printStackTrace();
				FileUploadActivity.this.showToast("上传附件失败，原因："+e.getMessage()+"!", 2000);
				setResult(Activity.RESULT_CANCELED);
		    	FileUploadActivity.this.finish();
			}finally{
				// The dialog is dismissed on every path, success or failure.
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				if(out != null){
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
						// A failed close sets the result to cancelled, replacing an OK set
						// earlier.
						setResult(Activity.RESULT_CANCELED);
				    	FileUploadActivity.this.finish();
					}
				}
			}
		} 
	}
	
	/**
	 * State shared between onCreate, onActivityResult and the upload task.
	 */
	private String fileLimitSize;
	private int operType;
	private int uploadType;
	private String objectId = "";
	private String filePath;
	/**
	 * The file being uploaded, set by whichever chooser answered.
	 */
	private File realFile;
	private InputStream is;
	private String img_path;
	private String userId;
	private String parent;
	private String groupId;
	/**
	 * Parsed server reply written by doInBackground and read by onPostExecute.
	 */
	private ResponseObject ro;
	private String msg;
	private ContentResolver resolver;
}
