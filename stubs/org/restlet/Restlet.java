/*
 * Stand-in for the Restlet framework (no reachable registry serves it), written from solr-core
 * 4.10's calls so that a Solr core can be created. Only what solr-core touches; it serves nothing.
 */
package org.restlet;

public abstract class Restlet {
}
