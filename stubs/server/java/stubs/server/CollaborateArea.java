/*
 * Stand-in for the office back end, written for this project: approvals (审批), i.e. the templates with
 * their forms, and the approvals filled in on them moving through their workflow.
 */
package stubs.server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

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
	private static final String GONE = "该记录已被办理或已不存在!";
	private static final ObjectMapper mapper = new ObjectMapper();

	private final Store store;
	private final Workflow flow;

	CollaborateArea(Server server) {
		store = server.store;
		flow = new Workflow(store, "coll");
		server.user("/nma/mbe/collaborate_tems", this::templates);
		server.user("/nma/mbe/collaborate_list", this::list);
		server.user("/nma/mbe/coll_add", this::add);
		server.user("/nma/mbe/coll_detail", this::detail);
		server.user("/nma/mbe/coll_y_detail", this::view);
		server.user("/nma/mbe/coll_flow_list", r -> data("FLOWS", flow.flows(r.param("WORKFLOW_ID"))));
		server.user("/nma/mbe/coll_opinion_list",
				r -> data("SIGNS", flow.signs(doc("DOC_ID", r.param("DOC_ID")).get("WORKFLOW_ID"))));
		server.user("/nma/mbe/coll_select_users", r -> flow.next(flow.task(r.param("TASK_ID")), r.user, false));
		server.user("/nma/mbe/coll_back_select_users", r -> flow.next(flow.task(r.param("TASK_ID")), r.user, true));
		server.user("/nma/mbe/coll_transaction", this::submit);
		server.user("/nma/mbe/coll_select_sbumit", this::submit);
		server.user("/nma/mbe/coll_rollback_info", r -> flow.rollbackInfo(pending(r)));
		server.user("/nma/mbe/coll_roll_back", r -> {
			flow.rollback(pending(r), r.user, r.param("ACTIVITY_CODE"), r.param("USER_IDS"), r.param("ROLL_BACK_MES"));
			return new LinkedHashMap<String, Object>();
		});
		store.unread.put("COL_UNDO_COUNT", user -> rows(user, Workflow.PENDING, null, "").size());
	}

	/** The templates by group: TEM_TYPE_KQ ... TEM_TYPE_ZDY. */
	private Map<String, Object> templates(Request request) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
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
				Map<String, String> creator = store.find("users", "USER_ID", doc.get("CREATOR"));
				rows.add(row("DOC_ID", doc.get("DOC_ID"), "TASK_ID", task.get("TASK_ID"), "DOC_TITLE", doc.get("DOC_TITLE"),
						"DOC_USER", creator.get("USER_NAME"), "CREATE_TIME", doc.get("CREATE_TIME"), "DOC_EXT",
						template(doc.get("TEM")).get("DOC_EXT")));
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
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		Map<String, String> doc = row("DOC_ID", store.nextId("coll_docs", "DOC_ID", "cd"), "WORKFLOW_ID",
				store.nextId("coll_docs", "WORKFLOW_ID", "cw"), "TEM", template.get("DOCUMENT_TEM_TYPE"), "DOC_TITLE",
				request.user.get("USER_NAME") + "的" + template.get("DOCUMENT_TEM_NAME") + " " + now.substring(0, 10),
				"CREATOR", request.user.get("USER_ID"), "CREATE_TIME", now, "STATE", "0");
		store.table("coll_docs").add(doc);
		Map<String, String> task = row("TASK_ID", store.nextId("coll_tasks", "TASK_ID", "t"), "WORKFLOW_ID",
				doc.get("WORKFLOW_ID"), "STEP", template.get("FLOW"), "USER_ID", request.user.get("USER_ID"), "STATE",
				Workflow.PENDING, "BATCH", store.nextId("coll_tasks", "BATCH", "b"));
		store.table("coll_tasks").add(task);
		return detail(task, request.user);
	}

	/** The user's pending task TASK_ID with the form as its step may fill it in; IS_EXIST_DOC "-1" when it is gone. */
	private Map<String, Object> detail(Request request) {
		Map<String, String> task = flow.task(request.param("TASK_ID"));
		if (task == null || !Workflow.PENDING.equals(task.get("STATE"))
				|| !task.get("USER_ID").equals(request.user.get("USER_ID"))) {
			return missing(request);
		}
		return detail(task, request.user);
	}

	private Map<String, Object> detail(Map<String, String> task, Map<String, String> user) {
		Map<String, String> doc = doc("WORKFLOW_ID", task.get("WORKFLOW_ID"));
		Map<String, Object> detail = flow.detail(task, user);
		detail.put("DOC_ID", doc.get("DOC_ID"));
		detail.put("FORM_ID", template(doc.get("TEM")).get("FORM"));
		detail.put("IS_EXIST_DOC", "1");
		Map<String, Object> data = form(doc, task.get("STEP"));
		data.put("DOC_DETAIL", detail);
		data.put("DOC_MODIFY", flow.signFields(task));
		data.put("DOC_IDEALS", store.table("coll_ideals"));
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
		Map<String, Object> data = data("DOC_DETAIL", row("TASK_ID", request.param("TASK_ID"), "DOC_ID",
				request.param("DOC_ID"), "IS_EXIST_DOC", "-1"));
		data.put("DOC_JSON", "[]");
		data.put("DOC_ID", request.param("DOC_ID"));
		data.put("IS_EXIST_DOC", "-1");
		return data;
	}

	/**
	 * The approval's form as seen at the step (null: read only): the title, then the fields (a select lists
	 * its value first, a file field is "1" where files may be added), with the attachments and the state.
	 */
	private Map<String, Object> form(Map<String, String> doc, String step) {
		List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
		fields.add(row("ID", "title", "NAME", doc.get("DOC_TITLE"), "VALUE", "", "RIGHT", "READONLY", "TYPE", "title"));
		for (Map<String, String> field : fields(doc)) {
			boolean edit = csv(field.get("EDIT")).contains(step);
			String value = value(doc, field.get("ID"));
			if ("select".equals(field.get("TYPE"))) {
				List<String> options = csv(field.get("VALUE"));
				if (options.remove(value)) {
					options.add(0, value);
				}
				value = String.join(",", options);
			} else if ("file".equals(field.get("TYPE"))) {
				value = edit ? "1" : "0";
			}
			fields.add(row("ID", field.get("ID"), "NAME", field.get("NAME"), "VALUE", value, "RIGHT",
					edit ? "EDIT" : "READONLY", "TYPE", field.get("TYPE")));
		}
		List<Map<String, String>> files = new ArrayList<Map<String, String>>();
		for (Map<String, String> file : FileArea.files(store, doc.get("DOC_ID"))) {
			String name = file.get("FILE_NAME");
			files.add(row("DOC_FILE_ID", file.get("FILE_ID"), "DOC_FILE_NAME", name, "DOC_FILE_TYPE",
					name.substring(name.lastIndexOf('.')), "DOC_FILE_SIZE", FileArea.size(file)));
		}
		Map<String, Object> data = data("DOC_ID", doc.get("DOC_ID"));
		try {
			data.put("DOC_JSON", mapper.writeValueAsString(fields));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		data.put("DOC_FILE", files);
		data.put("WORKFLOW_ID", doc.get("WORKFLOW_ID"));
		data.put("DOCUMENT_STATE", doc.get("STATE"));
		data.put("IS_EXIST_DOC", "1");
		return data;
	}

	/**
	 * Both sends: keeps the values (DOC_JSON [{ID, VALUE}]) of the fields the task's step may change, then
	 * hands the task in on the workflow; the approval is finished when no task is left pending.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> submit(Request request) {
		Map<String, String> task = pending(request);
		Map<String, String> doc = doc("WORKFLOW_ID", task.get("WORKFLOW_ID"));
		try {
			for (Map<String, String> value : (List<Map<String, String>>) mapper.readValue(request.param("DOC_JSON"),
					List.class)) {
				for (Map<String, String> field : fields(doc)) {
					String key = doc.get("DOC_ID") + "/" + field.get("ID");
					if (field.get("ID").equals(value.get("ID")) && csv(field.get("EDIT")).contains(task.get("STEP"))) {
						store.table("coll_values").remove(store.find("coll_values", "KEY", key));
						store.table("coll_values").add(row("KEY", key, "VALUE", value.get("VALUE")));
					}
				}
			}
		} catch (IOException e) {
			throw new Server.Failure("数据格式错误: " + request.param("DOC_JSON"));
		}
		flow.submit(task, request.user, request.param("MODIFS"), request.param("IS_BEBACK"),
				request.param("DOC_ACTIVITY"));
		doc.put("STATE", "2");
		for (Map<String, String> other : store.table("coll_tasks")) {
			if (other.get("WORKFLOW_ID").equals(doc.get("WORKFLOW_ID")) && Workflow.PENDING.equals(other.get("STATE"))) {
				doc.put("STATE", "1");
			}
		}
		request.msg = "提交成功";
		return new LinkedHashMap<String, Object>();
	}

	private Map<String, String> pending(Request request) {
		return flow.task(request.param("TASK_ID"), request.user, Workflow.PENDING, GONE);
	}

	private Map<String, String> template(String id) {
		Map<String, String> template = store.find("coll_templates", "DOCUMENT_TEM_TYPE", id);
		if (template == null) {
			throw new Server.Failure("审批模板不存在");
		}
		return template;
	}

	private Map<String, String> doc(String key, String value) {
		Map<String, String> doc = store.find("coll_docs", key, value);
		if (doc == null) {
			throw new Server.Failure("审批不存在");
		}
		return doc;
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

	/** The items of a comma list. */
	private static List<String> csv(String list) {
		List<String> items = new ArrayList<String>();
		for (String item : list.split(",")) {
			if (item.length() > 0) {
				items.add(item);
			}
		}
		return items;
	}

	private static Map<String, String> row(String... keysAndValues) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			row.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return row;
	}

	private static Map<String, Object> data(String key, Object value) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put(key, value);
		return data;
	}
}
