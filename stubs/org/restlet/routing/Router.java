/*
 * Stand-in for the Restlet framework (no reachable registry serves it), written from solr-core
 * 4.10's calls. It records nothing and routes nothing: the /schema paths the project calls are
 * served by com.welderio.stubs.SchemaServlet instead.
 */
package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Restlet;

public class Router extends Restlet {

  public Router(Context context) {
  }

  public TemplateRoute attach(String pathTemplate, Class<?> targetClass) {
    return new TemplateRoute();
  }

  public TemplateRoute attachDefault(Class<?> defaultTargetClass) {
    return new TemplateRoute();
  }

  public void stop() {
  }
}
