/*
 * Holds the result of one schema run: an integer score, the per-area results, a status and the
 * schema that produced them.
 */
package kd.data.idi.data;

import java.util.List;

public class SchemaResult {
    /**
     * Zero until setScore is called.
     */
    private int score;

    private List<AreaResult> areaResults;

    /**
     * Starts as "success", so a result whose status is never set still reads as success.
     */
    private String status = "success";

    private Schema schema;

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public List<AreaResult> getAreaResults() {
        return areaResults;
    }

    public void setAreaResults(List<AreaResult> areaResults) {
        this.areaResults = areaResults;
    }

    /**
     * 设置 status
     *
     * @param status status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * 获取 status
     *
     * @return status
     */
    public String getStatus() {
        return status;
    }

    /**
     * 获取 schema
     *
     * @return schema
     */
    public Schema getSchema() {
        return schema;
    }

    /**
     * 设置 schema
     *
     * @param schema schema
     */
    public void setSchema(Schema schema) {
        this.schema = schema;
    }
}
