/*
 * Tests the document library screen under different users: browsing 我的文档 and 单位文档, name search,
 * folder creation with its name checks, upload, move, delete, download and open. It checks the
 * shown names along with rows of the server store's document_folders and files tables. names reads
 * the list's items as DocumentManagerListInfo.
 */
package com.bribetor.ydjw.activity.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.bribetor.phone.JobTest;
import com.bribetor.ydjw.activity.MainActivity;
import com.bribetor.ydjw.domain.DocumentManagerListInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The document library, 我的文档 / 单位文档. */
public class LibraryTest extends JobTest {

	/** My documents into a folder and back, the unit's, and the name search with its checks. */
	@Test
	public void browseAndSearch() {
		loginAndOpen("zhangsan", "zs1234", "文档");
		assertEquals("/我的文档/", phone.text("info_document_manager_path"));
		assertEquals(List.of("工作总结", "个人计划.txt"), names());
		// A file row shows its creator and size.
		assertEquals("创建人：张三  |  文档大小：69B", phone.text("创建人"));
		assertEquals("该文件夹下有2项", phone.text("该文件夹下有"));
		phone.tap("工作总结");
		assertEquals("/我的文档/工作总结/", phone.text("info_document_manager_path"));
		assertEquals(List.of("2025", "一季度总结.txt"), names());
		// document_back_parent goes up one folder level.
		phone.tap("document_back_parent");
		assertEquals(List.of("工作总结", "个人计划.txt"), names());

		phone.tap("top_btn_search");
		phone.tap("btn_start_search");
		assertEquals("请输入查询内容!", phone.lastToast());
		phone.type("search_edit", "总结");
		phone.tap("btn_start_search");
		// Search results replace the path with 搜索结果 and reach into folders: 一季度总结.txt lies inside
		// 工作总结.
		assertEquals("搜索结果", phone.text("info_document_manager_path"));
		assertEquals(List.of("工作总结", "一季度总结.txt"), names());
		phone.type("search_edit", "预算");
		phone.tap("btn_start_search");
		assertEquals("无查询结果", phone.lastToast());

		phone.tap("单位文档");
		assertEquals(List.of("规章制度"), names());
		phone.tap("规章制度");
		assertEquals("/单位文档/规章制度/", phone.text("info_document_manager_path"));
		assertEquals(List.of("考勤管理办法.txt"), names());
		// Back inside a 单位文档 folder goes up one level; back at the root leaves for MainActivity.
		phone.back();
		assertEquals(List.of("规章制度"), names());
		phone.back();
		assertTrue(phone.current() instanceof MainActivity);
	}

	/** The folder name checks, then a new folder at the root. */
	@Test
	public void createFolder() {
		loginAndOpen("wangwu", "ww1234", "文档");
		// wangwu's library starts out empty.
		assertEquals("/我的文档/下没有内容", phone.lastToast());
		phone.tap("新建");
		phone.dialog("新建");
		assertEquals("请输入文件夹名称", phone.lastToast());
		// 17 characters is one over the limit; a space is refused; Chinese, digits and an
		// underscore pass.
		phone.type("info_document_manager_new_folder_ed", "a".repeat(17));
		phone.dialog("新建");
		assertEquals("文件名称不能超过16个字符", phone.lastToast());
		phone.type("info_document_manager_new_folder_ed", "a b");
		phone.dialog("新建");
		assertEquals("文件名称只能包含中文，英文、数字和下划数,", phone.lastToast());
		phone.type("info_document_manager_new_folder_ed", "报告_2");
		phone.dialog("新建");
		// On success no dialog is left open.
		assertNull(phone.openDialog());
		assertEquals(List.of("报告_2"), names());
		Map<String, String> folder = server.store.find("document_folders", "FOLDER_NAME", "报告_2");
		// A folder at the root has PARENT "-1", and it belongs to u003, the logged-in user.
		assertEquals("-1", folder.get("PARENT"));
		assertEquals("u003", folder.get("USER_ID"));

		phone.tap("新建");
		phone.type("info_document_manager_new_folder_ed", "报告_2");
		phone.dialog("新建");
		// A duplicate name is refused while the dialog stays open, so it is closed with 取消 and no
		// second folder appears.
		assertEquals("已经有存在的文件名，请重新命名！", phone.lastToast());
		phone.dialog("取消");
		assertEquals(1, names().size());
	}

	/** A local file uploaded into the open folder, which then counts one item more. */
	@Test
	public void upload() throws Exception {
		loginAndOpen("zhangsan", "zs1234", "文档");
		phone.tap("工作总结");
		phone.tap("2025");
		attachLocalFile("上传", "月报.txt");
		assertEquals(List.of("月报.txt"), names());
		Map<String, String> file = server.store.find("files", "FILE_NAME", "月报.txt");
		// The upload lands in the open folder, df2, within the personal group docum_my.
		assertEquals("df2", file.get("PARENT"));
		assertEquals("docum_my", file.get("GROUP_ID"));
		phone.tap("document_back_parent");
		// Back in 工作总结, the 2025 row now counts its one item.
		assertEquals("该文件夹下有1项", phone.text("该文件夹下有"));
	}

	/** The move checks (nothing ticked, the same folder, a folder into itself), then a move. */
	@Test
	public void move() {
		loginAndOpen("lisi", "ls1234", "文档");
		phone.tap("移动");
		phone.tap("mail_list_ll_submit");
		assertEquals("请选择要移动的文档!", phone.lastToast());
		phone.tap("李四笔记.txt");
		phone.tap("mail_list_ll_submit");
		// Choosing the folder the document is already in is refused.
		phone.tap("document_manager_ll_move2");
		assertEquals("请选择不同的文件夹进行移动操作!", phone.lastToast());
		phone.tap("项目资料");
		phone.tap("document_manager_ll_move2");
		// fl3 now lies under df4 on the server.
		assertEquals("df4", server.store.find("files", "FILE_ID", "fl3").get("PARENT"));
		assertEquals(List.of("项目资料"), names());
		phone.tap("项目资料");
		assertEquals(List.of("李四笔记.txt"), names());

		phone.tap("document_back_parent");
		phone.tap("移动");
		phone.tap("项目资料");
		phone.tap("mail_list_ll_submit");
		// Choosing the ticked folder itself as the target is refused.
		phone.tap("项目资料");
		assertEquals("不能将父级目录移动到它的子级!", phone.lastToast());
	}

	/** The empty-choice check, then a folder with its document and a document deleted. */
	@Test
	public void delete() {
		loginAndOpen("zhaoliu", "zl1234", "文档");
		phone.tap("删除");
		phone.tap("mail_list_ll_submit");
		assertEquals("请选择要删除的文件夹或文档!", phone.lastToast());
		phone.tap("全选");
		phone.tap("mail_list_ll_submit");
		// Deleting a folder warns that its whole content goes with it before 确定 is asked for.
		phone.view("删除操作将会删除文件夹下的所有内容");
		phone.dialog("确定");
		assertEquals("/我的文档/下没有内容", phone.lastToast());
		// The folder and the documents are removed from the store, while the file on disk remains.
		assertNull(server.store.find("document_folders", "FOLDER_ID", "df5"));
		assertNull(server.store.find("files", "FILE_ID", "fl5"));
		assertNull(server.store.find("files", "FILE_ID", "fl6"));
		assertTrue(new File("stubs/server/files/library-draft.txt").exists());
	}

	/** A document downloaded to the storage card, then opened. */
	@Test
	public void downloadAndOpen() throws Exception {
		loginAndOpen("zhangsan", "zs1234", "文档");
		phone.tap("个人计划.txt");
		phone.tap("下载");
		// The download goes to nma on external storage, under the document's name.
		File saved = new File(Environment.getExternalStorageDirectory(), "nma/个人计划.txt");
		assertEquals("文件已下载至：" + saved.getAbsolutePath(), phone.lastToast());
		assertTrue(downloaded().contains("年度预算编制"));
		phone.tap("个人计划.txt");
		phone.tap("打开");
		// 打开 sends an ACTION_VIEW intent for the downloaded file's path.
		Intent open = phone.lastOutside();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(saved.getAbsolutePath(), open.getData().getPath());
	}

	/** The names the list shows. */
	private List<String> names() {
		return items("new_listview").stream().map(item -> ((DocumentManagerListInfo) item).getName()).toList();
	}
}
