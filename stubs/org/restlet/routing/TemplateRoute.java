/*
 * Stand-in for the Restlet framework (no reachable registry serves it): the return type of
 * Router.attach in solr-core 4.10's calls.
 */
package org.restlet.routing;

public class TemplateRoute {
}
