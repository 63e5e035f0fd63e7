/*
 * Stand-in for the office back end, written for this project: approvals (审批), i.e. the templates with
 * their forms, and the approvals filled in on them moving through their workflow.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 审批: "coll_templates" {DOCUMENT_TEM_TYPE, DOCUMENT_TEM_NAME, MOA_ICON, GROUP (KQ / RS / CWBX / XZ / ZDY),
 * DOC_EXT ("frm" = a form the phone fills), FORM, FLOW (its first step)}, "coll_fields" {FORM, ID, NAME,
 * TYPE, VALUE (the options of a select), EDIT (the steps that may change it)}, "coll_ideals" (common
 * opinions); approvals "coll_docs" {DOC_ID, WORKFLOW_ID, TEM, DOC_TITLE, CREATOR, CREATE_TIME, STATE ("0"
 * not sent yet, "1" running, "2" finished)} with their field values "coll_values" {KEY (DOC_ID/field ID),
 * VALUE} and attachments (objectId DOC_ID), handled on Workflow "coll" (coll_steps, coll_tasks, coll_signs).
 */
public class CollaborateArea {

	private static final String[] GROUPS = { "KQ", "RS", "CWBX", "XZ", "ZDY" };

	private final Store store;
	private final Workflow flow;

	CollaborateArea(Server server) {
		store = server.store;
		flow = new Workflow(store, "coll", "该记录已被办理或已不存在!");
		server.user("/nma/mbe/collaborate_tems", this::templates);
		server.user("/nma/mbe/collaborate_list", this::list);
		server.user("/nma/mbe/coll_add", this::add);
		server.user("/nma/mbe/coll_detail", this::detail);
		server.user("/nma/mbe/coll_y_detail", this::view);
		server.user("/nma/mbe/coll_flow_list", r -> Store.map("FLOWS", flow.flows(r.param("WORKFLOW_ID"))));
		server.user("/nma/mbe/coll_opinion_list",
				r -> Store.map("SIGNS", flow.signs(doc("DOC_ID", r.param("DOC_ID")).get("WORKFLOW_ID"))));
		server.user("/nma/mbe/coll_transaction", this::submit);
		server.user("/nma/mbe/coll_select_sbumit", this::submit);
		flow.serve(server, "/nma/mbe/coll_select_users", "/nma/mbe/coll_back_select_users",
				"/nma/mbe/coll_rollback_info", "/nma/mbe/coll_roll_back");
		store.unread.put("COL_UNDO_COUNT", user -> rows(user, Workflow.PENDING, null, "").size());
		store.unreadByItem.put("COL_TEM_COUNT", this::pendingByTemplate);
	}

	/** The user's pending approvals of each template, by its DOCUMENT_TEM_TYPE (the badges of the tiles). */
	private Map<String, Object> pendingByTemplate(Request request) {
		Map<String, Object> counts = Store.map();
		for (Map<String, String> template : store.table("coll_templates")) {
			counts.put(template.get("DOCUMENT_TEM_TYPE"),
					String.valueOf(rows(request.user, Workflow.PENDING, template, "").size()));
		}
		return counts;
	}

	/** The templates by group: TEM_TYPE_KQ ... TEM_TYPE_ZDY. */
	private Map<String, Object> templates(Request request) {
		Map<String, Object> data = Store.map();
		for (String group : GROUPS) {
			List<Map<String, String>> items = new ArrayList<Map<String, String>>();
			for (Map<String, String> template : store.table("coll_templates")) {
				if (group.equals(template.get("GROUP"))) {
					items.add(template);
				}
			}
			data.put("TEM_TYPE_" + group, items);
		}
		return data;
	}

	/**
	 * The template's sent approvals in the user's pending (00D) or handled (00Y) list; DOC_TYPE "frm" when
	 * new ones may be filled in on the phone.
	 */
	private Map<String, Object> list(Request request) {
		Map<String, String> template = template(request.param("DOCUMENT_TEM_TYPE"));
		Map<String, Object> data = request.page("DOC_LIST",
				rows(request.user, request.param("DOC_TYPE"), template, request.param("DOC_TITLE")));
		data.put("DOC_TYPE", template.get("DOC_EXT"));
		return data;
	}

	/** Approvals (of the template; all for null) with the user's latest task in the state, by title, newest first. */
	private List<Map<String, String>> rows(Map<String, String> user, String state, Map<String, String> template,
			String text) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> task : flow.tasks(user, state)) {
			Map<String, String> doc = doc("WORKFLOW_ID", task.get("WORKFLOW_ID"));
			if (!"0".equals(doc.get("STATE")) && doc.get("DOC_TITLE").contains(text)
					&& (template == null || template.get("DOCUMENT_TEM_TYPE").equals(doc.get("TEM")))) {
				rows.add(Store.map("DOC_ID", doc.get("DOC_ID"), "TASK_ID", task.get("TASK_ID"), "DOC_TITLE",
						doc.get("DOC_TITLE"), "DOC_USER", store.userName(doc.get("CREATOR"), ""), "CREATE_TIME",
						doc.get("CREATE_TIME"), "DOC_EXT", template(doc.get("TEM")).get("DOC_EXT")));
			}
		}
		return rows;
	}

	/** A new approval of template TEM_TYPE, unsent, with the user's task at the first step; replied as coll_detail. */
	private Map<String, Object> add(Request request) {
		Map<String, String> template = template(request.param("TEM_TYPE"));
		if (!"frm".equals(template.get("DOC_EXT"))) {
			throw new Server.Failure("该审批不是表单格式,请从PC端新增");
		}
		String now = Store.now();
		String title = request.user.get("USER_NAME") + "的" + template.get("DOCUMENT_TEM_NAME") + " " + now.substring(0, 10);
		Map<String, String> doc = store.add("coll_docs", "DOC_ID", "cd");
		doc.putAll(Store.map("WORKFLOW_ID", store.nextId("coll_docs", "WORKFLOW_ID", "cw"), "TEM",
				template.get("DOCUMENT_TEM_TYPE"), "DOC_TITLE", title, "CREATOR", request.user.get("USER_ID"),
				"CREATE_TIME", now, "STATE", "0"));
		return detail(flow.start(doc.get("WORKFLOW_ID"), template.get("FLOW"), request.user.get("USER_ID")),
				request.user);
	}

	/** The user's pending task TASK_ID with the form as its step may fill it in; IS_EXIST_DOC "-1" when it is gone. */
	private Map<String, Object> detail(Request request) {
		Map<String, String> task = flow.task(request.param("TASK_ID"));
		if (!flow.mine(task, request.user, Workflow.PENDING)) {
			return missing(request);
		}
		return detail(task, request.user);
	}

	private Map<String, Object> detail(Map<String, String> task, Map<String, String> user) {
		Map<String, String> doc = doc("WORKFLOW_ID", task.get("WORKFLOW_ID"));
		Map<String, Object> data = form(doc, task.get("STEP"));
		Map<String, Object> detail = flow.deal(data, task, user);
		detail.put("DOC_ID", doc.get("DOC_ID"));
		detail.put("FORM_ID", template(doc.get("TEM")).get("FORM"));
		detail.put("IS_EXIST_DOC", "1");
		return data;
	}

	/** A handled approval read only, by the user's task TASK_ID on it. */
	private Map<String, Object> view(Request request) {
		Map<String, String> task = flow.task(request.param("TASK_ID"));
		Map<String, String> doc = store.find("coll_docs", "DOC_ID", request.param("DOC_ID"));
		if (task == null || doc == null || !task.get("WORKFLOW_ID").equals(doc.get("WORKFLOW_ID"))
				|| !task.get("USER_ID").equals(request.user.get("USER_ID"))) {
			return missing(request);
		}
		return form(doc, null);
	}

	/** What both detail addresses answer for a task or approval no longer there. */
	private static Map<String, Object> missing(Request request) {
		Map<String, String> detail = request.pick("TASK_ID", "DOC_ID");
		detail.put("IS_EXIST_DOC", "-1");
		return Store.map("DOC_DETAIL", detail, "DOC_JSON", "[]", "DOC_ID", request.param("DOC_ID"), "IS_EXIST_DOC", "-1");
	}

	/**
	 * The approval's form as seen at the step (null: read only): the title, then the fields (a select lists
	 * its value first, a file field is "1" where files may be added), with the attachments and the state.
	 */
	private Map<String, Object> form(Map<String, String> doc, String step) {
		List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
		fields.add(Store.map("ID", "title", "NAME", doc.get("DOC_TITLE"), "VALUE", "", "RIGHT", "READONLY", "TYPE", "title"));
		for (Map<String, String> field : fields(doc)) {
			boolean edit = Store.items(field.get("EDIT"), ",").contains(step);
			String value = value(doc, field.get("ID"));
			if ("select".equals(field.get("TYPE"))) {
				List<String> options = Store.items(field.get("VALUE"), ",");
				if (options.remove(value)) {
					options.add(0, value);
				}
				value = String.join(",", options);
			} else if ("file".equals(field.get("TYPE"))) {
				value = edit ? "1" : "0";
			}
			fields.add(Store.map("ID", field.get("ID"), "NAME", field.get("NAME"), "VALUE", value, "RIGHT",
					edit ? "EDIT" : "READONLY", "TYPE", field.get("TYPE")));
		}
		return Store.map("DOC_ID", doc.get("DOC_ID"), "DOC_JSON", Server.json(fields), "DOC_FILE",
				FileArea.rows(store, doc.get("DOC_ID"), "DOC_FILE_ID", "DOC_FILE_NAME", "DOC_FILE_TYPE", "DOC_FILE_SIZE"),
				"WORKFLOW_ID", doc.get("WORKFLOW_ID"), "DOCUMENT_STATE", doc.get("STATE"), "IS_EXIST_DOC", "1");
	}

	/**
	 * Both sends: keeps the values (DOC_JSON [{ID, VALUE}]) of the fields the task's step may change, then
	 * hands the task in on the workflow; the approval is finished when no task is left pending.
	 */
	private Map<String, Object> submit(Request request) {
		Map<String, String> task = flow.pending(request);
		Map<String, String> doc = doc("WORKFLOW_ID", task.get("WORKFLOW_ID"));
		for (Map<String, Object> value : request.list("DOC_JSON")) {
			for (Map<String, String> field : fields(doc)) {
				String key = doc.get("DOC_ID") + "/" + field.get("ID");
				if (field.get("ID").equals(value.get("ID"))
						&& Store.items(field.get("EDIT"), ",").contains(task.get("STEP"))) {
					store.table("coll_values").remove(store.find("coll_values", "KEY", key));
					store.table("coll_values").add(Store.map("KEY", key, "VALUE", (String) value.get("VALUE")));
				}
			}
		}
		flow.submit(task, request);
		doc.put("STATE", "2");
		for (Map<String, String> other : store.table("coll_tasks")) {
			if (other.get("WORKFLOW_ID").equals(doc.get("WORKFLOW_ID")) && Workflow.PENDING.equals(other.get("STATE"))) {
				doc.put("STATE", "1");
			}
		}
		request.msg = "提交成功";
		return Store.map();
	}

	private Map<String, String> template(String id) {
		return store.get("coll_templates", "DOCUMENT_TEM_TYPE", id, "审批模板不存在");
	}

	private Map<String, String> doc(String key, String value) {
		return store.get("coll_docs", key, value, "审批不存在");
	}

	private List<Map<String, String>> fields(Map<String, String> doc) {
		List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
		for (Map<String, String> field : store.table("coll_fields")) {
			if (field.get("FORM").equals(template(doc.get("TEM")).get("FORM"))) {
				fields.add(field);
			}
		}
		return fields;
	}

	private String value(Map<String, String> doc, String fieldId) {
		Map<String, String> value = store.find("coll_values", "KEY", doc.get("DOC_ID") + "/" + fieldId);
		return value == null ? "" : value.get("VALUE");
	}
}
