/*
 * Runs ticket making end to end. It saves a currency, an org, one enabled shop, a code rule and a
 * ticket type that points at the rule, then sets the request org. It fills in a make bill, saves
 * it and invokes ticketmake. It then starts the progress window and polls the bar until it reports
 * 100. Last, it prints the window's tips and the first and last ticket numbers on the bill.
 */
package kd.occ.ocgcm.example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The start: plays the host's part on the stand-in host (stubs/). It saves a few base records,
 * opens the ticket-make bill as a user would, makes the tickets and prints their numbers.
 */
public class TicketsMakeExample {

    public static void main(String[] args) throws InterruptedException {
        DynamicObject currency = save("bd_currency", "number", "CNY", "name", "CNY");
        DynamicObject org = save("bos_org", "number", "O01", "name", "Head office", "currency", currency);
        save("ocdbd_channel", "number", "S01", "name", "First shop", "saleorg", org, "currency", currency, "enable", "1");
        // With prefix GT, length 6 and serial 0, TicketRuleCodeHelper's next number is "GT" +
        // "000001" = GT000001.
        DynamicObject rule = save("ocdbd_tictcoderule", "number", "R01", "enable", "1", "prefix", "GT",
                "serialnumlength", 6, "currentserialnum", 0);
        DynamicObject type = save("ocdbd_ticketstype", "number", "T01", "name", "Gift ticket 100", "ticketcoderule", rule,
                "validperiodtype", "A", "validitydays", 30, "ticketvalue", 100);
        // Set before the bill is opened, so the bill is created under this org.
        RequestContext.set(new RequestContext("demo", (Long) org.getPkValue()));

        FormView bill = FormView.open("ocgcm_ticketsmake");
        bill.getModel().setValue("ticketstypeid", type.getPkValue());
        // Five tickets from this rule would number GT000001 through GT000005 under
        // TicketRuleCodeHelper's padding.
        bill.getModel().setValue("qty", 5);
        System.out.println("next ticket number: " + bill.getModel().getValue("ticketsno"));
        // The bill is saved before ticketmake is invoked, so the operation runs on a stored bill.
        bill.invokeOperation("save");
        bill.invokeOperation("ticketmake");

        // The ticketmake operation leaves its progress window as the bill's child view, and its
        // btnstart button starts the making.
        FormView window = bill.child;
        window.click("btnstart");
        ProgressBar progressBar = window.getControl("progressbarap");
        // Polls every 250 ms, and the loop ends only when the bar reaches 100.
        while (progressBar.poll() < 100) {
            Thread.sleep(250);
        }
        System.out.println(window.getModel().getValue("tips"));
        window.click("btnclose");
        // Read after the window is closed, when the bill holds the first and last numbers.
        System.out.println("first ticket: " + bill.getModel().getValue("ticketsstartvalue"));
        System.out.println("last ticket: " + bill.getModel().getValue("ticketsendvalue"));
    }

    /**
     * Takes alternating field names and values. An odd-length list throws
     * ArrayIndexOutOfBoundsException, and a key that is not a String throws ClassCastException.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        // The record is returned after it is saved, so callers can use its primary key and pass it
        // as a reference value.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
