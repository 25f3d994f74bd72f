/*
 * Stand-in for the host platform's SDK: a property of an entity.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    /**
     * The property's key.
     */
    String getName();

    /**
     * The column that stores the property.
     */
    String getAlias();

    LocaleString getDisplayName();
}
