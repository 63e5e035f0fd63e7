/*
 * Empty class that carries only the Agreement type and a fixed serialVersionUID.
 */
package com.bribetor.nma.cs.agreement.pojo;

import com.bribetor.nma.cs.agreement.Agreement;

public class AgreementPojo implements Agreement {

	private static final long serialVersionUID = 1579569013208406284L;

}
