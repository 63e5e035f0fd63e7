/*
 * Client calls for received-document folders: listing the documents in a folder, adding a
 * subfolder and moving documents to another group. Each method takes the list from the inherited
 * createReqParam, appends its own fields, posts them to a fixed /nma/mbe path with
 * HttpClient.post, stores the raw reply in the inherited resultJSON field and returns what
 * getResult builds from it. The methods need no call order, but every call overwrites resultJSON,
 * so it holds only the latest reply.
 */
package com.bribetor.ydjw.client;

import com.bribetor.http.HttpClient;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * <p>
 * 〈收文管理客户端〉
 */
public class DocumentManagerClient extends BaseClient {
	/**
	 * 
	 * 〈获取收文列表〉
	 * 
	 * @param id
	 *            文件夹id
	 * @param group
	 *            文件夹名
	 * @param searchTitle
	 *            检索条件
	 * @return 收文列表
	 */
	public ResponseObject getDocumentList(String id, String group,
			String searchTitle) throws Exception {
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("ID", id));
		reqParams.add(new BasicNameValuePair("GROUP", group));
		reqParams.add(new BasicNameValuePair("SEARCHTITLE", searchTitle));
		resultJSON = HttpClient.post("/nma/mbe/document_list", reqParams);
		return getResult(resultJSON);
	}

	/***
	 * 
	 * 〈新建文件夹〉
	 * 
	 * @param id
	 *            父文件夹id
	 * @param name
	 *            子文件夹名字
	 */
	public ResponseObject addDocumentFolder(String id, String name)
			throws Exception {
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("ID", id));
		reqParams.add(new BasicNameValuePair("NAME", name));
		// GROUP is fixed to docum_my rather than taken from the caller, so every folder made here
		// is requested under that group.
		reqParams.add(new BasicNameValuePair("GROUP", "docum_my"));
		resultJSON = HttpClient.post("/nma/mbe/document_folder_add", reqParams);
		return getResult(resultJSON);
	}
	
	/**
	 * 
	 * 〈移动分组〉
	 * 
	 * @param srcList
	 *            收文id
	 * @param target
	 *            目标分组id
	 */
	public ResponseObject moveDocument(String srcList, String target) throws Exception {
		List<BasicNameValuePair> reqParams = createReqParam();
		// srcList is sent as one string exactly as given; this method does no splitting or joining
		// of ids.
		reqParams.add(new BasicNameValuePair("SRCLIST", srcList));
		reqParams.add(new BasicNameValuePair("TARGET", target));
		resultJSON = HttpClient.post("/nma/mbe/document_move", reqParams);
		return getResult(resultJSON);
	}
	
	
}
