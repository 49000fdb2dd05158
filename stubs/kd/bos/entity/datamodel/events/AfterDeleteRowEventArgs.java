// Stand-in for the host platform: rows were deleted from an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterDeleteRowEventArgs {

    private final DynamicProperty entryProp;

    public AfterDeleteRowEventArgs(DynamicProperty entryProp) {
        this.entryProp = entryProp;
    }

    public DynamicProperty getEntryProp() {
        return entryProp;
    }
}
