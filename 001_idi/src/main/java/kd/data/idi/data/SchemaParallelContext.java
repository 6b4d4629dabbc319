package kd.data.idi.data;

/**
 * Context of a parallel schema run: besides the usual run state it knows the page that started
 * the run and the id of the idi_schemaexeresult row its decision tasks write to.
 */
public class SchemaParallelContext extends SchemaContext {

    private String pageId;

    /**
     * A primitive long, so it reads 0 until it is set.
     */
    private long schemaResultId;

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public long getSchemaResultId() {
        return schemaResultId;
    }

    public void setSchemaResultId(long schemaResultId) {
        this.schemaResultId = schemaResultId;
    }
}
