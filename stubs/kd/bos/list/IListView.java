// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

/** The view of a list form. */
public interface IListView extends IFormView {

    ControlFilters getControlFilters();

    ITreeListView getTreeListView();
}
