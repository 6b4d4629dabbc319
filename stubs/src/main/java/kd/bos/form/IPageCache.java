// Stand-in for the host platform: string values kept by a page between user actions.
package kd.bos.form;

public interface IPageCache {

    void put(String key, String value);

    String get(String key);

    void remove(String key);
}
