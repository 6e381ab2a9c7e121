// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

/** Lets a plug-in replace the list's data provider. */
public class BeforeCreateListDataProviderArgs {
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
