/*
 * Declares a contract for executing a schema for a user, by bill, id list or thread count, and for
 * querying results.
 */
package kd.data.idi.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDISchemaParallelService {
	String executeSchema(DynamicObject bill, String user);
	String executeSchema(DynamicObject schema, String user,String maxThreadCount);
	String executeSchemaByList(DynamicObject schema, List<String> idList, String user);
	String querySchemaResult(DynamicObject bill,String user);
}
