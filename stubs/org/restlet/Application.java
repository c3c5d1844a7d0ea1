/*
 * Stand-in for the Restlet framework (no reachable registry serves it), written from solr-core
 * 4.10's calls. Solr's REST applications extend it; they are never started here.
 */
package org.restlet;

public abstract class Application extends Restlet {

  private final Context context = new Context();

  public Context getContext() {
    return context;
  }

  public abstract Restlet createInboundRoot();
}
