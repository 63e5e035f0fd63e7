/*
 * Stand-in for the office back end, written for this project: official documents (收文 / 发文) moving
 * through their workflow.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 公文: table "docs" {DOC_ID, DOC_KIND (00I 收文 / 00U 发文), WORKFLOW_ID, the fields of FIELDS, CONTENT_ID
 * (the body, a row of "files"), OBJECT_ID (its attachments)}, handled on Workflow "doc" (tables doc_steps,
 * doc_tasks, doc_signs); "doc_ideals" holds the common opinions. A user's pending list (00D) shows the
 * documents he has a pending task of, the handled list (00Y) those he handled.
 */
public class DocArea {

	/** The document's fields on the deal and view screens: key, label. */
	private static final String[][] FIELDS = { { "DOC_TITLE", "标题" }, { "DOC_NO", "文号" },
			{ "DOC_SENDER", "发文单位" }, { "DOC_DATE", "日期" }, { "URGENCY", "缓急" } };
	private static final String GONE = "公文不存在或已被办理";

	private final Store store;
	private final Workflow flow;

	DocArea(Server server) {
		store = server.store;
		flow = new Workflow(store, "doc");
		server.user("/nma/mbe/doc_list", this::list);
		server.user("/nma/mbe/doc_detail", this::detail);
		server.user("/nma/mbe/flow_list", r -> data("FLOWS", flow.flows(doc(r).get("WORKFLOW_ID"))));
		server.user("/nma/mbe/opinion_list", r -> data("SIGNS", flow.signs(doc(r).get("WORKFLOW_ID"))));
		server.user("/nma/mbe/doc_selectUser", r -> flow.next(flow.task(r.param("TASK_ID")), r.user, false));
		server.user("/nma/mbe/doc_back_select_users", r -> flow.next(flow.task(r.param("TASK_ID")), r.user, true));
		server.user("/nma/mbe/doc_submit", this::submit);
		server.user("/nma/mbe/doc_selectSubmit", this::submit);
		server.user("/nma/mbe/doc_rollback_info", r -> flow.rollbackInfo(pending(r)));
		server.user("/nma/mbe/doc_rollback", this::rollback);
		store.unread.put("DOC_IN_COUNT", user -> rows(user, "00I", Workflow.PENDING, "").size());
		store.unread.put("DOC_OUT_COUNT", user -> rows(user, "00U", Workflow.PENDING, "").size());
	}

	private Map<String, Object> list(Request request) {
		return request.page("DOC_LIST", rows(request.user, request.param("DOC_KIND"), request.param("DOC_TYPE"),
				request.param("SEARCH_TEXT")));
	}

	/** The user's documents of the kind in the list (00D / 00Y) whose title has the text, newest first. */
	private List<Map<String, String>> rows(Map<String, String> user, String kind, String type, String text) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> task : flow.tasks(user, type)) {
			Map<String, String> doc = store.find("docs", "WORKFLOW_ID", task.get("WORKFLOW_ID"));
			if (kind.equals(doc.get("DOC_KIND")) && doc.get("DOC_TITLE").contains(text)) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (String key : new String[] { "DOC_ID", "DOC_TITLE", "DOC_SENDER", "DOC_DATE" }) {
					row.put(key, doc.get(key));
				}
				row.put("TASK_ID", task.get("TASK_ID"));
				rows.add(row);
			}
		}
		return rows;
	}

	/** The document with the user's task of the list DOC_TYPE: its handling, fields, opinion fields, files. */
	private Map<String, Object> detail(Request request) {
		Map<String, String> doc = doc(request);
		Map<String, String> task = flow.task(request.param("TASK_ID"), request.user, request.param("DOC_TYPE"), GONE);
		Map<String, Object> detail = flow.detail(task, request.user);
		Map<String, String> body = store.find("files", "FILE_ID", String.valueOf(doc.get("CONTENT_ID")));
		detail.put("IS_CONTENT", body == null ? "0" : "1");
		if (body != null) {
			String name = body.get("FILE_NAME");
			detail.put("CONTENT_ID", body.get("FILE_ID"));
			detail.put("CONTENT_TYPE", name.substring(name.lastIndexOf('.')));
			detail.put("CONTENT_URL", request.base() + SysArea.OFFICE_DOWNLOAD + "?fileId=" + body.get("FILE_ID"));
		}
		List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
		for (String[] field : FIELDS) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("DOC_FIELD_NAME", field[1]);
			row.put("DOC_FIELD_VALUE", doc.get(field[0]));
			fields.add(row);
		}
		List<Map<String, String>> files = new ArrayList<Map<String, String>>();
		for (Map<String, String> file : FileArea.files(store, String.valueOf(doc.get("OBJECT_ID")))) {
			String name = file.get("FILE_NAME");
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("DOC_FILE_ID", file.get("FILE_ID"));
			row.put("DOC_FILE_NAME", name);
			row.put("DOC_FILE_TYPE", name.substring(name.lastIndexOf('.')));
			row.put("DOC_FILE_SIZE", FileArea.size(file));
			files.add(row);
		}
		Map<String, Object> data = data("DOC_DETAIL", detail);
		data.put("DOC_FIELD", fields);
		data.put("DOC_MODIFY", flow.signFields(task));
		data.put("DOC_IDEALS", store.table("doc_ideals"));
		data.put("DOC_FILE", files);
		return data;
	}

	private Map<String, Object> submit(Request request) {
		flow.submit(pending(request), request.user, request.param("MODIFS"), request.param("IS_BEBACK"),
				request.param("DOC_ACTIVITY"));
		return new LinkedHashMap<String, Object>();
	}

	private Map<String, Object> rollback(Request request) {
		flow.rollback(pending(request), request.user, request.param("ACTIVITY_CODE"), request.param("USER_IDS"),
				request.param("ROLL_BACK_MES"));
		return new LinkedHashMap<String, Object>();
	}

	private Map<String, String> pending(Request request) {
		return flow.task(request.param("TASK_ID"), request.user, Workflow.PENDING, GONE);
	}

	private Map<String, String> doc(Request request) {
		Map<String, String> doc = store.find("docs", "DOC_ID", request.param("DOC_ID"));
		if (doc == null) {
			throw new Server.Failure("公文不存在");
		}
		return doc;
	}

	private static Map<String, Object> data(String key, Object value) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put(key, value);
		return data;
	}
}
