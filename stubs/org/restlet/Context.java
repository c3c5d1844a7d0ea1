/*
 * Stand-in for the Restlet framework (no reachable registry serves it), written from solr-core
 * 4.10's calls: a Router is built on an application's context.
 */
package org.restlet;

public class Context {
}
