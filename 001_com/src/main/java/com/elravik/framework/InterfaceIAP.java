/*
 * Declares no members; it can only be implemented or checked against.
 */
package com.elravik.framework;

public interface InterfaceIAP {
}
