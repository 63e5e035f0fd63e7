/*
 * Hooks Robolectric's ContextImpl shadow so that Phone is told of every service bind before it is
 * carried out and of every stop after it.
 */
package com.bribetor.phone;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric's ContextImpl shadow with two additions for the phone stand-in: before a bindService the
 * {@link Phone} creates the service (or takes the running one) and hands its binder over, so that the
 * connection gets the same service object that was started; a stopService is carried out at once, so
 * that a stop and a start keep their order. Registered for all tests in
 * robolectric.properties (shadows=...).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PhoneContextImpl extends ShadowContextImpl {

	@Implementation
	@Override
	protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
		// Runs before the superclass call, so Phone has set up the service and its binder before
		// the connection is served.
		Phone.bindRequested(service);
		return super.bindService(service, conn, flags);
	}

	@Implementation
	@Override
	protected boolean stopService(Intent name) {
		// The stop is made first and Phone is told afterwards; the superclass result is returned
		// unchanged.
		boolean stopped = super.stopService(name);
		Phone.stopRequested();
		return stopped;
	}
}
