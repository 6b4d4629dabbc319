// Stand-in for the host platform: the kind of a metadata object (a form or an entity).
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
