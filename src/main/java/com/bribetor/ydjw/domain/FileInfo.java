/*
 * Mutable attachment bean that implements Serializable, so it can be passed whole as an Intent
 * extra or in a Bundle.
 */
package com.bribetor.ydjw.domain;

import java.io.Serializable;

/**
 * 附件信息：编号、文件名、大小（显示文本）与类型.
 */
public class FileInfo implements Serializable {

	/**
	 * A fixed id stops Java serialization from deriving one from the class shape, so streams
	 * written before a compatible change still read back.
	 */
	private static final long serialVersionUID = -3188219367540416385L;

	private String fileId;
	private String fileName;
	private String fileSize;
	private String fileType;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
}
