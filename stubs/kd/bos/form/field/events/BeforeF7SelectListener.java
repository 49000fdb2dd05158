// Stand-in for the host platform: told before a basedata field shows its lookup list.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
