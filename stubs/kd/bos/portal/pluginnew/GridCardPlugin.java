// Stand-in for the host platform: the base of a home-page card's plug-in.
package kd.bos.portal.pluginnew;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class GridCardPlugin extends AbstractFormPlugin {
}
