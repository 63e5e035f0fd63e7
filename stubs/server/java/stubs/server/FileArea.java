/*
 * Stand-in for the office back end, written for this project: the upload, download and delete
 * addresses of the login reply, the uploaded files kept in a temporary folder.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 附件、头像与文档库文件的上传、下载与删除. Table "files": FILE_ID, FILE_NAME, FILE_SIZE (bytes), TYPE
 * (upload type: "1" attachment in group OBJECT_ID, "2" photo of USER_ID, "3" document of USER_ID in folder
 * PARENT of group GROUP_ID) and PATH (the content: a file of the temporary folder, or for a seeded row a
 * path relative to the stand-in's folder). Every download address serves a file by its fileId.
 */
public class FileArea {

	/** Where uploaded files go; names are unique, so servers in one run share it. */
	private static final File FOLDER = new File(System.getProperty("java.io.tmpdir"), "stand-in-files");

	private final Store store;

	FileArea(Server server) {
		store = server.store;
		server.post(SysArea.ATTACHMENT_UPLOAD, this::uploadAttachment);
		server.post(SysArea.PHOTO_UPLOAD, this::uploadPhoto);
		server.post(SysArea.DOCUMENT_UPLOAD, this::uploadDocument);
		for (String path : new String[] { SysArea.ATTACHMENT_DOWNLOAD, SysArea.DOCUMENT_DOWNLOAD,
				SysArea.PHOTO_DOWNLOAD, SysArea.OFFICE_DOWNLOAD }) {
			server.raw(path, this::download);
		}
		server.user(SysArea.FILE_DELETE, this::delete);
		store.fileDeleters.put("1", this::deleteAttachment);
	}

	/** aua: the file joins group objectId, a new group when that is empty; replies fileId and objectId. */
	private Map<String, Object> uploadAttachment(Request request) {
		String objectId = request.param("objectId");
		if (objectId.length() == 0) {
			objectId = store.nextId("files", "OBJECT_ID", "o");
		}
		Map<String, String> file = save(store, request, "1");
		file.put("OBJECT_ID", objectId);
		return Store.map("fileId", file.get("FILE_ID"), "objectId", objectId);
	}

	/** pua: the photo of user userId, in place of the one before. */
	private Map<String, Object> uploadPhoto(Request request) {
		Map<String, String> user = store.sessionUser(request.param("userId"));
		for (Map<String, String> file : new ArrayList<Map<String, String>>(store.table("files"))) {
			if ("2".equals(file.get("TYPE")) && user.get("USER_ID").equals(file.get("USER_ID"))) {
				remove(store, file);
			}
		}
		save(store, request, "2").put("USER_ID", user.get("USER_ID"));
		return Store.map();
	}

	/** dua: a document of user userId in folder parent of group groupId. */
	private Map<String, Object> uploadDocument(Request request) {
		Map<String, String> file = save(store, request, "3");
		file.put("USER_ID", store.sessionUser(request.param("userId")).get("USER_ID"));
		file.put("PARENT", request.param("parent"));
		file.put("GROUP_ID", request.param("groupId"));
		return Store.map();
	}

	/** Stores the request's file part as a new row of the given type. */
	private static Map<String, String> save(Store store, Request request, String type) {
		if (request.fileData == null) {
			throw new Server.Failure("没有收到上传的文件");
		}
		File content = newContent();
		try {
			Files.write(content.toPath(), request.fileData);
		} catch (IOException e) {
			throw new IllegalStateException("cannot store " + content, e);
		}
		return add(store, request.fileName, content, type);
	}

	private static File newContent() {
		FOLDER.mkdirs();
		File content = new File(FOLDER, UUID.randomUUID().toString());
		content.deleteOnExit();
		return content;
	}

	private static Map<String, String> add(Store store, String name, File content, String type) {
		Map<String, String> file = store.add("files", "FILE_ID", "f");
		file.put("FILE_NAME", name);
		file.put("FILE_SIZE", String.valueOf(content.length()));
		file.put("TYPE", type);
		file.put("PATH", content.getAbsolutePath());
		return file;
	}

	/** GET or POST with fileId: the file's bytes, named in Content-Disposition. */
	private void download(HttpExchange exchange) throws IOException {
		Map<String, String> file = store.find("files", "FILE_ID", new Request(exchange).param("fileId"));
		if (file == null) {
			Server.notFound(exchange, "no such file");
			return;
		}
		String name = file.get("FILE_NAME");
		String type = URLConnection.guessContentTypeFromName(name);
		exchange.getResponseHeaders().set("Content-Disposition",
				"attachment; filename*=UTF-8''" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
		Server.send(exchange, 200, type == null ? "application/octet-stream" : type,
				Files.readAllBytes(content(store, file).toPath()));
	}

	/** att_da: the work registered for the field type. */
	private Map<String, Object> delete(Request request) {
		Server.Action deleter = store.fileDeleters.get(request.param("type"));
		if (deleter == null) {
			throw new Server.Failure("不支持的文件类型: " + request.param("type"));
		}
		return deleter.run(request);
	}

	/** Type "1": the attachment fileId leaves its group and the storage. */
	private Map<String, Object> deleteAttachment(Request request) {
		Map<String, String> file = store.find("files", "FILE_ID", request.param("fileId"));
		if (file == null || !"1".equals(file.get("TYPE"))) {
			throw new Server.Failure("附件不存在或已被删除");
		}
		remove(store, file);
		return Store.map();
	}

	/** The attachments of group objectId, oldest first; none for "". */
	public static List<Map<String, String>> files(Store store, String objectId) {
		List<Map<String, String>> files = new ArrayList<Map<String, String>>();
		for (Map<String, String> file : store.table("files")) {
			if (objectId.length() > 0 && "1".equals(file.get("TYPE")) && objectId.equals(file.get("OBJECT_ID"))) {
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * The attachments of group objectId as rows of a reply, under the screen's keys: id, name, type (the
	 * name from its last dot; null: none) and size.
	 */
	public static List<Map<String, String>> rows(Store store, String objectId, String id, String name, String type,
			String size) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> file : files(store, objectId)) {
			String fileName = file.get("FILE_NAME");
			Map<String, String> row = Store.map(id, file.get("FILE_ID"), name, fileName);
			if (type != null) {
				row.put(type, fileName.substring(Math.max(fileName.lastIndexOf('.'), 0)));
			}
			row.put(size, size(file));
			rows.add(row);
		}
		return rows;
	}

	/** Joins the uploaded group objectId to the row's attachments (the row's OBJECT_ID, which it takes when it has none). */
	public static void attach(Store store, Map<String, String> row, String objectId) {
		String own = row.get("OBJECT_ID");
		if (own == null || own.length() == 0) {
			row.put("OBJECT_ID", objectId);
			return;
		}
		for (Map<String, String> file : files(store, objectId)) {
			file.put("OBJECT_ID", own);
		}
	}

	/** A copy of group objectId (rows and contents) as a new group; returns its id, "" for an empty group. */
	public static String copy(Store store, String objectId) {
		List<Map<String, String>> files = files(store, objectId);
		String copyId = files.isEmpty() ? "" : store.nextId("files", "OBJECT_ID", "o");
		for (Map<String, String> file : files) {
			File content = newContent();
			try {
				Files.copy(content(store, file).toPath(), content.toPath());
			} catch (IOException e) {
				throw new IllegalStateException("cannot copy " + file.get("PATH"), e);
			}
			add(store, file.get("FILE_NAME"), content, "1").put("OBJECT_ID", copyId);
		}
		return copyId;
	}

	/** Removes the row and, for an uploaded file, its content. */
	public static void remove(Store store, Map<String, String> file) {
		store.table("files").remove(file);
		if (new File(file.get("PATH")).isAbsolute()) {
			new File(file.get("PATH")).delete();
		}
	}

	/** The file holding a row's content. */
	public static File content(Store store, Map<String, String> file) {
		File path = new File(file.get("PATH"));
		return path.isAbsolute() ? path : store.file(file.get("PATH"));
	}

	/** Size text of attachment rows, "12.50KB" (never the "0.00K" that screens take for a broken file). */
	public static String size(Map<String, String> file) {
		long bytes = Long.parseLong(file.get("FILE_SIZE"));
		return String.format(Locale.ROOT, "%.2fKB", bytes == 0 ? 0 : Math.max(bytes / 1024.0, 0.01));
	}
}
