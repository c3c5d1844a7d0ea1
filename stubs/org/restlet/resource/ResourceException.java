/*
 * Stand-in for the Restlet framework (no reachable registry serves it): the exception solr-core
 * 4.10's managed resources throw, with the four constructors they call.
 */
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final Status status;

  public ResourceException(Status status) {
    this(status, null, null);
  }

  public ResourceException(Status status, String description) {
    this(status, description, null);
  }

  public ResourceException(Status status, String description, Throwable cause) {
    super(description, cause);
    this.status = status;
  }

  public ResourceException(Throwable cause) {
    this(Status.SERVER_ERROR_INTERNAL, null, cause);
  }

  public Status getStatus() {
    return status;
  }
}
