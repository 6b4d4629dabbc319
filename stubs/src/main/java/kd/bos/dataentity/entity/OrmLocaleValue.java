// Stand-in for the host platform: the value of a multi-language field as read from the store.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;
}
