/*
 * Builds request URLs by appending slash-separated path elements to a base URL, either under a
 * user segment or, with the trimmed variant, directly after the base. The user-id variant needs
 * setUserProcessor to have been called and a current user to exist.
 */
package com.zalsavo.faar.service;

import com.zalsavo.faar.service.exception.UserNotFoundException;
import com.zalsavo.faar.service.user.UserService;

public final class UrlBuilder {

    private final String baseUrl;

    private UserService userService;

    /**
     * With base "base/", user id 7 and elements "a", "b", this gives base/user/7/a/b. It throws
     * IllegalStateException when no user service is set and UserNotFoundException when there is no
     * current user.
     */
    public final String buildUrlWithUserId(final String... pathElements) {

        if (userService == null) {
            throw new IllegalStateException("UserProcessor should be set before calling buildUrlWithUserId"); //$NON-NLS-1$
        }

        if (userService.getUser() == null) {
            throw new UserNotFoundException();
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(getUserUrl());
        sb.append("/").append(userService.getUser().getId()).append(joinPath(pathElements)); //$NON-NLS-1$
        return sb.toString();
    }

    public final String buildUrl(final String... pathElements) {
        final StringBuilder sb = new StringBuilder();
        sb.append(getUserUrl());
        sb.append(joinPath(pathElements));
        return sb.toString();
    }

    private static String joinPath(final String... pathElements) {
        final StringBuilder sb = new StringBuilder();
        for (final String element : pathElements) {
            sb.append("/").append(element); //$NON-NLS-1$
        }
        return sb.toString();
    }

    /**
     * No separator is added, so baseUrl must end with one: base/ gives base/user.
     */
    public String getUserUrl() {
        final StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("user"); //$NON-NLS-1$
        return sb.toString();
    }

    public UrlBuilder(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public final String buildTrimmedUrl(final String... pathElements) {
        final StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        // Drops the last character of baseUrl, e.g. base/ plus element a gives base/a; an empty
        // baseUrl makes replace throw.
        sb.replace(baseUrl.length() - 1, baseUrl.length(), ""); //$NON-NLS-1$
        sb.append(joinPath(pathElements));
        return sb.toString();
    }

    public final void setUserProcessor(final UserService userService) {
        this.userService = userService;
    }

}
