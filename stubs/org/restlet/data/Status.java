/*
 * Stand-in for the Restlet framework (no reachable registry serves it): the HTTP statuses that
 * solr-core 4.10 passes to ResourceException.
 */
package org.restlet.data;

public final class Status {

  public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400);
  public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404);
  public static final Status SERVER_ERROR_INTERNAL = new Status(500);
  public static final Status SERVER_ERROR_NOT_IMPLEMENTED = new Status(501);

  private final int code;

  public Status(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
