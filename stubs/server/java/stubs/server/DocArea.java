/*
 * Stand-in for the office back end, written for this project: official documents (收文 / 发文) moving
 * through their workflow.
 */
package stubs.server;

import java.util.ArrayList;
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

	private final Store store;
	private final Workflow flow;

	DocArea(Server server) {
		store = server.store;
		flow = new Workflow(store, "doc", "公文不存在或已被办理");
		server.user("/nma/mbe/doc_list", this::list);
		server.user("/nma/mbe/doc_detail", this::detail);
		server.user("/nma/mbe/flow_list", r -> Store.map("FLOWS", flow.flows(doc(r).get("WORKFLOW_ID"))));
		server.user("/nma/mbe/opinion_list", r -> Store.map("SIGNS", flow.signs(doc(r).get("WORKFLOW_ID"))));
		server.user("/nma/mbe/doc_submit", this::submit);
		server.user("/nma/mbe/doc_selectSubmit", this::submit);
		flow.serve(server, "/nma/mbe/doc_selectUser", "/nma/mbe/doc_back_select_users", "/nma/mbe/doc_rollback_info",
				"/nma/mbe/doc_rollback");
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
				Map<String, String> row = Store.pick(doc, "DOC_ID", "DOC_TITLE", "DOC_SENDER", "DOC_DATE");
				row.put("TASK_ID", task.get("TASK_ID"));
				rows.add(row);
			}
		}
		return rows;
	}

	/** The document with the user's task of the list DOC_TYPE: its handling, fields, opinion fields, files. */
	private Map<String, Object> detail(Request request) {
		Map<String, String> doc = doc(request);
		Map<String, String> task = flow.task(request.param("TASK_ID"), request.user, request.param("DOC_TYPE"));
		Map<String, Object> data = Store.map();
		Map<String, Object> detail = flow.deal(data, task, request.user);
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
			fields.add(Store.map("DOC_FIELD_NAME", field[1], "DOC_FIELD_VALUE", doc.get(field[0])));
		}
		data.put("DOC_FIELD", fields);
		data.put("DOC_FILE", FileArea.rows(store, String.valueOf(doc.get("OBJECT_ID")), "DOC_FILE_ID", "DOC_FILE_NAME",
				"DOC_FILE_TYPE", "DOC_FILE_SIZE"));
		return data;
	}

	private Map<String, Object> submit(Request request) {
		flow.submit(flow.pending(request), request);
		return Store.map();
	}

	private Map<String, String> doc(Request request) {
		return store.get("docs", "DOC_ID", request.param("DOC_ID"), "公文不存在");
	}
}
