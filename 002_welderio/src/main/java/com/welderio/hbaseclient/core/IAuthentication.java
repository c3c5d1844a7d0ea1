/*
 * A marker interface with no methods, so implementing it adds no members.
 */
package com.welderio.hbaseclient.core;

public interface IAuthentication {

}
