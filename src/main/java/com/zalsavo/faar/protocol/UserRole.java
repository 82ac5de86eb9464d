/*
 * Role names stored as text in User.role and tested by its amI checks.
 */
package com.zalsavo.faar.protocol;

public enum UserRole {
	ANONYMOUS,
	REGISTERED
}
