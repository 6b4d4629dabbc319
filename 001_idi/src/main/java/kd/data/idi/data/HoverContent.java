/*
 * Describes one piece of hover popup content: a kind (title, text, link or chat), its text, and a
 * parameter map. The static factories fill these three fields. For links and chats they put an
 * action name into the map, such as showBillForm with billId and entityNumber for a bill, or
 * showInvoiceForm with serialNo for an invoice. Text and title content carry no map, so getData
 * returns null for them until addData is called.
 */
package kd.data.idi.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description：悬浮框参数
 */
public class HoverContent {

    /**
     * 类型
     */
    private ContentType type;

    /**
     * 文案
     */
    private String content;

    /**
     * 参数
     */
    private Map<String, Object> data;

    public ContentType getType() {
        return type;
    }

    public void setType(ContentType type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public String getContent() {
        return content;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Creates the map on first use, so it works on content from createText or createTitle; an
     * existing key is overwritten.
     */
    public void addData( String key, Object value ) {
        if( data == null )
            data = new HashMap<>();
        data.put( key, value );
    }

    /**
     * Stores the caller's map itself and puts action into it, replacing any action already there;
     * a null map is replaced by a new map holding only the action.
     */
    public static HoverContent createHref( String content, Map<String, Object> data ) {
        HoverContent hoverContent = new HoverContent();
        hoverContent.content = content;
        hoverContent.type = ContentType.HREF;
        hoverContent.data = data;
        if( hoverContent.data == null )
            hoverContent.data = new HashMap<>();
        hoverContent.data.put( "action", "showBillForm" );
        return hoverContent;
    }

    /**
     * 查看发票 链接
     */
    public static HoverContent createViewInvoice(String content, String serialNo) {
        HoverContent hoverContent = new HoverContent();
        hoverContent.content = content;
        hoverContent.type = ContentType.HREF;
        hoverContent.data = new HashMap<>();
        hoverContent.data.put("serialNo", serialNo);
        hoverContent.data.put("action", "showInvoiceForm");
        return hoverContent;
    }

    /**
     * billObj must be non-null; its primary key is stored as String.valueOf text, and the name of
     * its data entity type serves as entityNumber.
     */
    public static HoverContent createHref( String content, DynamicObject billObj ) {
        HoverContent hoverContent = new HoverContent();
        hoverContent.content = content;
        hoverContent.type = ContentType.HREF;
        Map<String, Object> data = new HashMap<>();
        data.put( "billId", String.valueOf( billObj.getPkValue() ) );
        data.put( "entityNumber", billObj.getDataEntityType().getName() );
        data.put( "action", "showBillForm" );
        hoverContent.data = data;
        return hoverContent;
    }

    /**
     * String.valueOf turns a null id into the text "null" rather than failing.
     */
    public static HoverContent createHref( String content, Object id, String entityType ) {
        HoverContent hoverContent = new HoverContent();
        hoverContent.content = content;
        hoverContent.type = ContentType.HREF;
        Map<String, Object> data = new HashMap<>();
        data.put( "billId", String.valueOf( id ) );
        data.put( "entityNumber", entityType );
        data.put( "action", "showBillForm" );
        hoverContent.data = data;
        return hoverContent;
    }

    /**
     * Like the map form of createHref, this writes action into the caller's map and overwrites any
     * action already there.
     */
    public static HoverContent createChat( String content, Map<String, Object> data ) {
        HoverContent hoverContent = new HoverContent();
        hoverContent.content = content;
        hoverContent.type = ContentType.CHAT;
        hoverContent.data = data;
        if( hoverContent.data == null )
            hoverContent.data = new HashMap<>();
        hoverContent.data.put( "action", "chatYZJ" );
        return hoverContent;
    }

    public static HoverContent createChat( String content, Object userId ) {
        HoverContent hoverContent = new HoverContent();
        hoverContent.content = content;
        hoverContent.type = ContentType.HREF;
        Map<String, Object> data = new HashMap<>();
        data.put( "action", "chatYZJ" );
        // The user id is stored as its String.valueOf text.
        if( userId != null ) {
            data.put("userId", String.valueOf(userId));
        } else {
            data = new HashMap<>();
        }
        hoverContent.data = data;
        return hoverContent;
    }

    public static HoverContent createText( String content ) {
        HoverContent hoverContent = new HoverContent();
        hoverContent.content = content;
        hoverContent.type = ContentType.TEXT;
        return hoverContent;
    }

    public static HoverContent createTitle( String content ) {
        HoverContent hoverContent = new HoverContent();
        hoverContent.content = content;
        hoverContent.type = ContentType.TITLE;
        return hoverContent;
    }

    /**
     * 悬浮提示内容类型
     */
    public enum ContentType {
        TITLE("title"),
        TEXT("text"),
        HREF("href"),
        CHAT("chat");

        private String type;

        ContentType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Matches the lowercase code exactly: "href" gives HREF, while "HREF" or null gives null.
         */
        public static ContentType convertFromMatchType( String type ) {
            if( type == null )
                return null;

            for( ContentType t : values() ){
                if( type.equals( t.type ) )
                    return t;
            }
            return null;
        }

    }


}
