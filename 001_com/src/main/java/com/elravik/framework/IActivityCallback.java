/*
 * Declares no members, so it can serve only as a type.
 */
package com.elravik.framework;

public interface IActivityCallback {
}
