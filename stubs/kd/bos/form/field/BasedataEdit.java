// Stand-in for the host platform: the control of a basedata field, with its lookup listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    public final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }
}
