// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.dataentity.metadata;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    /** The referenced entity of a basedata property; null if none. */
    String getRefEntity();

    /** The metadata type string (text, long, basedata, ...). */
    String getFieldType();

    /** Combo items as {value, caption}. */
    List<String[]> getComboItems();
}
