// Stand-in for the platform: a user and the roles it holds.
package com.ibm.team.repository.service.internal.identity;

import java.util.Set;

public class UserIdentity {

	private final String userId;
	private final Set<String> roles;

	public UserIdentity(String userId, Set<String> roles) {
		this.userId = userId;
		this.roles = roles;
	}

	public String getUserId() {
		return userId;
	}

	public Set<String> getRoles() {
		return roles;
	}
}
