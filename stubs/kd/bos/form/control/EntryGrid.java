// Stand-in for the host platform: the grid of an entry; keeps the selected row for the host.
package kd.bos.form.control;

public class EntryGrid extends Control {

    public int selectedRow = -1;

    public EntryGrid(String key) {
        super(key);
    }

    public void selectRows(int row) {
        selectedRow = row;
    }
}
