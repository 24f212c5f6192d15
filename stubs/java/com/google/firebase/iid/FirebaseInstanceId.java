/*
 * Stand-in for Firebase's instance ID (the real one needs Google's servers). It holds the token
 * this install has been issued: none until the instance ID service has issued one, as on a first
 * start before Firebase answers.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private String token;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getToken() {
		return token;
	}

	void issueToken() {
		token = UUID.randomUUID().toString().replace("-", "");
	}
}
