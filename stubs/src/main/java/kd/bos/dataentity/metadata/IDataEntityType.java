// Stand-in for the platform: a data entity type with a name and a table alias.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getAlias();
}
