/*
 * Stand-in for the office back end, written for this project: the document library (我的文档 / 单位文档),
 * its folders and the documents in them.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 文档库: folders in table "document_folders" {FOLDER_ID, FOLDER_NAME, PARENT ("-1" the root), GROUP_ID,
 * USER_ID}; documents are the rows of "files" of TYPE "3" (uploaded to dua, FileArea) with the same PARENT,
 * GROUP_ID and USER_ID. Group "docum_my" holds each user's own items, seen by their owner only;
 * "docum_union" the unit's, seen by all (USER_ID is the creator).
 */
public class LibraryArea {

	private static final String ROOT = "-1";
	private static final String MY = "docum_my";
	private static final String FOLDERS = "document_folders";

	private final Store store;

	LibraryArea(Server server) {
		store = server.store;
		server.user("/nma/mbe/document_list", this::list);
		server.user("/nma/mbe/document_folder_add", this::addFolder);
		server.user("/nma/mbe/document_move", this::move);
		store.fileDeleters.put("2", this::delete);
	}

	/** The items of folder ID, or with SEARCHTITLE those of the whole group whose name has that text. */
	private Map<String, Object> list(Request request) {
		String text = request.param("SEARCHTITLE");
		List<Map<String, String>> items = items(request.user, request.param("GROUP"));
		if (text.length() == 0) {
			return reply(items, children(items, request.param("ID")));
		}
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> item : items) {
			if (name(item).contains(text)) {
				found.add(item);
			}
		}
		return reply(items, found);
	}

	/** A folder NAME in folder ID ("docum_my" for the root); replies the folder's new contents. */
	private Map<String, Object> addFolder(Request request) {
		String parent = MY.equals(request.param("ID")) ? ROOT : request.param("ID");
		String group = request.param("GROUP");
		for (Map<String, String> item : children(items(request.user, group), parent)) {
			if (isFolder(item) && name(item).equals(request.param("NAME"))) {
				throw new Server.Failure("已经有存在的文件名，请重新命名！");
			}
		}
		store.add(FOLDERS, "FOLDER_ID", "df").putAll(Store.map("FOLDER_NAME", request.param("NAME"), "PARENT", parent,
				"GROUP_ID", group, "USER_ID", request.user.get("USER_ID")));
		List<Map<String, String>> items = items(request.user, group);
		return reply(items, children(items, parent));
	}

	/** The user's items of SRCLIST ("id,type;...") into folder TARGET, never a folder into itself or below. */
	private Map<String, Object> move(Request request) {
		List<Map<String, String>> items = items(request.user, MY);
		String target = request.param("TARGET");
		List<Map<String, String>> moved = picked(items, request.param("SRCLIST"));
		for (Map<String, String> item : moved) {
			for (String at = target; !ROOT.equals(at); at = find(items, at).get("PARENT")) {
				if (at.equals(id(item))) {
					throw new Server.Failure("不能将父级目录移动到它的子级!");
				}
			}
		}
		for (Map<String, String> item : moved) {
			item.put("PARENT", target);
		}
		return Store.map();
	}

	/** att_da type "2": the user's items of fileId ("id,type;..."), folders with all they hold. */
	private Map<String, Object> delete(Request request) {
		List<Map<String, String>> items = items(request.user, MY);
		for (Map<String, String> item : picked(items, request.param("fileId"))) {
			remove(items, item);
		}
		return Store.map();
	}

	private void remove(List<Map<String, String>> items, Map<String, String> item) {
		if (isFolder(item)) {
			for (Map<String, String> child : children(items, id(item))) {
				remove(items, child);
			}
			store.table(FOLDERS).remove(item);
		} else {
			FileArea.remove(store, item);
		}
	}

	/** The folders, then the documents, of the group that the user sees. */
	private List<Map<String, String>> items(Map<String, String> user, String group) {
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (String table : new String[] { FOLDERS, "files" }) {
			for (Map<String, String> row : store.table(table)) {
				if (group.equals(row.get("GROUP_ID"))
						&& (!MY.equals(group) || user.get("USER_ID").equals(row.get("USER_ID")))) {
					items.add(row);
				}
			}
		}
		return items;
	}

	private static List<Map<String, String>> children(List<Map<String, String>> items, String parent) {
		List<Map<String, String>> children = new ArrayList<Map<String, String>>();
		for (Map<String, String> item : items) {
			if (parent.equals(item.get("PARENT"))) {
				children.add(item);
			}
		}
		return children;
	}

	/** The items named by "id,type;id,type;". */
	private static List<Map<String, String>> picked(List<Map<String, String>> items, String list) {
		List<Map<String, String>> picked = new ArrayList<Map<String, String>>();
		for (String pair : list.split(";")) {
			if (pair.length() > 0) {
				Map<String, String> item = find(items, pair.split(",")[0]);
				if (item == null) {
					throw new Server.Failure("文档不存在或已被删除");
				}
				picked.add(item);
			}
		}
		return picked;
	}

	private static Map<String, String> find(List<Map<String, String>> items, String id) {
		for (Map<String, String> item : items) {
			if (id.equals(id(item))) {
				return item;
			}
		}
		return null;
	}

	private static boolean isFolder(Map<String, String> item) {
		return item.containsKey("FOLDER_ID");
	}

	private static String id(Map<String, String> item) {
		return item.get(isFolder(item) ? "FOLDER_ID" : "FILE_ID");
	}

	private static String name(Map<String, String> item) {
		return item.get(isFolder(item) ? "FOLDER_NAME" : "FILE_NAME");
	}

	/** DOCUMENT_LIST of the rows; a folder's REALSIZE counts what it holds, a document's is its bytes. */
	private Map<String, Object> reply(List<Map<String, String>> items, List<Map<String, String>> rows) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> item : rows) {
			String name = name(item);
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("ID", id(item));
			row.put("PID", item.get("PARENT"));
			row.put("NAME", name);
			row.put("TYPE", isFolder(item) ? "folder" : "file");
			int dot = name.lastIndexOf('.');
			row.put("EXTENSION", isFolder(item) ? "folder" : dot < 0 ? "" : name.substring(dot));
			row.put("REALSIZE", isFolder(item) ? "该文件夹下有" + children(items, id(item)).size() + "项"
					: item.get("FILE_SIZE"));
			row.put("USERNAME", store.userName(item.get("USER_ID"), ""));
			list.add(row);
		}
		return Store.map("DOCUMENT_LIST", list);
	}
}
