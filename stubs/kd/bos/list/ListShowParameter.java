// Stand-in for the host platform: opens a list, such as a basedata field's lookup.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
