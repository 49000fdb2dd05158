/*
 * Sorts the ticket action flow list newest first, by creation time and then by modification time.
 */
package kd.occ.ocgcm.formplugin.ticketactionflow;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class TicketActionFlowBillList extends AbstractListPlugin {
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		e.setOrderBy("createtime desc, modifytime desc");
	}
}
