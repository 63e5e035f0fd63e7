/*
 * Request-side constants: adds the SID key name to what IMutual provides.
 */
package com.bribetor.nma.cs.agreement.pojo;

public interface IRequestObject extends IMutual {
	// 会话填充参数
	public static final String SID = "SID";
	
}
