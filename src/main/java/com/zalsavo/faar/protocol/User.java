/*
 * Bean for a server user, with checks on the role text.
 */
package com.zalsavo.faar.protocol;

/**
 * A user as the server knows it. The role holds a {@link UserRole} name.
 */
public class User {
	private Long id;
	private String email;
	private String password;
	private String role;

	public Long getId() {
		return id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getRole() {
		return role;
	}

	public void setRole(final String role) {
		this.role = role;
	}

	/**
	 * Matches the role text exactly against the enum name, so a null or unknown role makes both
	 * checks false. These methods do not start with get or is, so Jackson does not write them as
	 * properties.
	 */
	public boolean amIAnonymous() {
		return UserRole.ANONYMOUS.name().equals(role);
	}

	public boolean amIRegistered() {
		return UserRole.REGISTERED.name().equals(role);
	}
}
