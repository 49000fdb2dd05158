// Stand-in for the host platform: the base of a bill's plug-in.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
