// Stand-in for the host platform: a form's data, its current entry rows and its change events.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * A concrete class here, built over one record and the form's plug-in list, unlike the platform,
 * where IDataModel is an interface that the form's own data model implements.
 */
public class IDataModel {

    private final List<AbstractFormPlugin> plugins;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean init;

    public IDataModel(DynamicObject data, List<AbstractFormPlugin> plugins) {
        this.data = data;
        this.plugins = plugins;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntries) {
        // The flag is ignored in this stub, which always returns the same record with its entries;
        // on the platform the flag decides whether entry rows are loaded with the bill.
        return data;
    }

    /** The host's refresh: the form shows the bill as stored. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    public DynamicObjectCollection getEntryEntity(String entryName) {
        return data.getDynamicObjectCollection(entryName);
    }

    public int getEntryCurrentRowIndex(String entryName) {
        return currentRows.getOrDefault(entryName, 0);
    }

    /** The field of the key, on the header or an entry row; null when the form has none. */
    public DynamicProperty getProperty(String key) {
        DynamicProperty entry = entryOf(key);
        return (entry == null ? data.getDynamicObjectType() : entry.rowType).getProperties().get(key);
    }

    /** The entry whose rows hold the key, null for a header field. */
    private DynamicProperty entryOf(String key) {
        if (data.getDynamicObjectType().getProperties().containsKey(key)) {
            return null;
        }
        for (DynamicProperty property : data.getDynamicObjectType().getProperties().values()) {
            if ("entry".equals(property.kind) && property.rowType.getProperties().containsKey(key)) {
                return property;
            }
        }
        return null;
    }

    private DynamicObject target(DynamicProperty entry, int row) {
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        return row < rows.size() ? rows.get(row) : null;
    }

    private int row(DynamicProperty entry, int rowIndex) {
        return entry == null ? 0 : rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(entry.getName());
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int rowIndex) {
        DynamicProperty entry = entryOf(key);
        DynamicObject target = target(entry, row(entry, rowIndex));
        return target == null ? null : target.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /** Sets the value, makes its row current and fires propertyChanged when the value changed. */
    public void setValue(String key, Object value, int rowIndex) {
        DynamicProperty entry = entryOf(key);
        int row = row(entry, rowIndex);
        DynamicObject target = target(entry, row);
        if (target == null) {
            return;
        }
        if (entry != null) {
            currentRows.put(entry.getName(), row);
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (!init && !Integer.valueOf(0).equals(Store.compare(old, now))) {
            PropertyChangedArgs args = new PropertyChangedArgs(target.getDynamicObjectType().getProperties().get(key), new ChangeData[] {new ChangeData(row, now)});
            plugins.forEach(plugin -> plugin.propertyChanged(args));
        }
    }

    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    public void setItemValueByID(String key, Object id, int rowIndex) {
        setValue(key, id, rowIndex);
    }

    /** A user's new row: it becomes current and afterAddRow fires. */
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        rows.addNew();
        currentRows.put(entryName, rows.size() - 1);
        DynamicProperty entry = data.getDynamicObjectType().getProperties().get(entryName);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entry, new RowDataEntity[] {new RowDataEntity(rows.size() - 1)});
        plugins.forEach(plugin -> plugin.afterAddRow(args));
        return rows.size() - 1;
    }

    /** Deletes the rows (indexes in rising order) and fires afterDeleteRow. */
    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        for (int i = rowIndexes.length - 1; i >= 0; i--) {
            rows.remove(rowIndexes[i]);
        }
        currentRows.put(entryName, Math.max(0, Math.min(getEntryCurrentRowIndex(entryName), rows.size() - 1)));
        if (rowIndexes.length > 0) {
            AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(data.getDynamicObjectType().getProperties().get(entryName));
            plugins.forEach(plugin -> plugin.afterDeleteRow(args));
        }
    }

    /** Empties the entry; fires nothing. */
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        currentRows.remove(entryName);
    }

    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }
}
