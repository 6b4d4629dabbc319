/*
 * Each decision kind implements this to evaluate one decision against the schema context.
 */
package kd.data.idi.engine;

import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaContext;

public interface DecisionExecutor {
    DecisionResult execute(SchemaContext ctx, Decision decision);
}
