/*
 * Stand-in for Solr 4.10's schema REST endpoints, which run on Restlet (not served by any reachable
 * registry). The test SolrCloud mounts it at /schema/*; SolrDispatchFilter forwards
 * "{collection}/schema" paths here with the collection's core in SolrRequestInfo. It answers from
 * that live core: GET lists the schema's fields, POST to /fields adds the posted fields through
 * the core's managed schema (persisted to ZooKeeper by solr-core).
 */
package com.welderio.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.solr.core.SolrCore;
import org.apache.solr.request.SolrRequestInfo;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.noggit.JSONUtil;
import org.noggit.ObjectBuilder;

public class SchemaServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /**
   * This stub ignores the request path: every GET returns the schema name and its fields with five
   * properties each. In Solr, each /schema path returns its own part, such as the fields, a single
   * field or the field types.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    IndexSchema schema = core().getLatestSchema();
    List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
    for (SchemaField field : schema.getFields().values()) {
      Map<String, Object> f = new LinkedHashMap<String, Object>();
      f.put("name", field.getName());
      f.put("type", field.getType().getTypeName());
      f.put("indexed", field.indexed());
      f.put("stored", field.stored());
      f.put("multiValued", field.multiValued());
      fields.add(f);
    }
    Map<String, Object> body = new LinkedHashMap<String, Object>();
    body.put("name", schema.getSchemaName());
    body.put("fields", fields);
    write(resp, 0, "schema", body);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    SolrCore core = core();
    try {
      IndexSchema schema = core.getLatestSchema();
      List<SchemaField> newFields = new ArrayList<SchemaField>();
      for (Map<String, Object> map : (List<Map<String, Object>>) ObjectBuilder.fromJSON(IOUtils.toString(req.getReader()))) {
        String name = (String) map.remove(IndexSchema.NAME);
        String type = (String) map.remove(IndexSchema.TYPE);
        newFields.add(schema.newField(name, type, map));
      }
      synchronized (schema.getSchemaUpdateLock()) {
        core.setLatestSchema(schema.addFields(newFields));
      }
      write(resp, 0, null, null);
    } catch (Exception e) {
      Map<String, Object> error = new LinkedHashMap<String, Object>();
      error.put("msg", e.getMessage());
      error.put("code", 400);
      write(resp, 400, "error", error);
    }
  }

  private static SolrCore core() {
    return SolrRequestInfo.getRequestInfo().getReq().getCore();
  }

  private static void write(HttpServletResponse resp, int status, String key, Object value) throws IOException {
    Map<String, Object> header = new LinkedHashMap<String, Object>();
    header.put("status", status);
    // QTime is always 0 in this stub, unlike Solr, which reports the time it took.
    header.put("QTime", 0);
    Map<String, Object> body = new LinkedHashMap<String, Object>();
    body.put("responseHeader", header);
    if (key != null) {
      body.put(key, value);
    }
    if (status != 0) {
      resp.setStatus(status);
    }
    resp.setContentType("application/json;charset=utf-8");
    resp.getWriter().write(JSONUtil.toJSON(body));
  }
}
