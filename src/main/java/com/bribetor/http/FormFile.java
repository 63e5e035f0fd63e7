/*
 * Immutable description of one upload part: the file to stream, the name and content type to
 * declare for it, and the form field it is sent under.
 */
package com.bribetor.http;

import java.io.File;

/**
 * 上传的文件：文件名、文件、表单字段名与内容类型.
 */
public class FormFile {

	private String fileName;
	private File file;
	private String formName;
	private String contentType;

	public FormFile(String fileName, File file, String formName, String contentType) {
		this.fileName = fileName;
		this.file = file;
		this.formName = formName;
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public File getFile() {
		return file;
	}

	public String getFormName() {
		return formName;
	}

	public String getContentType() {
		return contentType;
	}
}
