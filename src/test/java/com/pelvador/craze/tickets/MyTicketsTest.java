/*
 * Drives the app under Robolectric to check the My tickets list and the ticket screen it leads to,
 * with data from the backend stub in Harness. openMyTickets reaches a loaded list from the drawer,
 * row picks a row by purchase status and tap clicks it, so the tests use those three in that
 * order. Each test closes its Harness through try-with-resources.
 */
package com.pelvador.craze.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelvador.craze.Harness;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.TicketPurchaseWrapper;
import com.pelvador.craze.event.EventFragmentActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** My tickets and a ticket's screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyTicketsTest {

    /** Opens My tickets from the left drawer and waits for its first page. */
    public static ListView openMyTickets(Harness app) {
        app.drawerRow("My tickets");
        DrawerLayout drawer = (DrawerLayout) app.view(R.id.drawer_layout);
        // The fragment wait comes first so that the list looked up next is the tickets list. The
        // settle results in this method are not asserted, so a list that never loads fails later,
        // in the caller's assertions.
        app.settle(() -> app.fragment() instanceof TicketsFragment);
        ListView list = (ListView) app.view(R.id.tickets_listview);
        // Loaded means the drawer has shut, there is more than one row, row 0 is a purchase and
        // its event name shows as a whole line. That last part is why the name gets a trailing
        // newline, as in every texts() check here.
        app.settle(() -> !drawer.isDrawerVisible(GravityCompat.START) && list.getCount() > 1 && list.getItemAtPosition(0) instanceof TicketPurchaseWrapper
                && app.texts().contains(((TicketPurchaseWrapper) list.getItemAtPosition(0)).getTicket().getEvent().getName() + "\n"));
        return list;
    }

    /**
     * Searches only the rows loaded so far and returns the first purchase whose status name
     * matches, skipping other row types; gives -1 when none matches.
     */
    static int row(ListView list, String status) {
        for (int i = 0; i < list.getCount(); i++) {
            Object p = list.getItemAtPosition(i);
            if (p instanceof TicketPurchaseWrapper && ((TicketPurchaseWrapper) p).getPurchaseStatus().name().equals(status)) {
                return i;
            }
        }
        return -1;
    }

    static void tap(ListView list, int i) {
        // A null view plus the adapter's id for that position runs the list's item click handling
        // without the row's view having to be laid out.
        list.performItemClick(null, i, list.getItemIdAtPosition(i));
    }

    @Test
    public void myTicketsListsThePurchasesWithTheirStatusPageByPage() throws Exception {
        try (Harness app = Harness.open(true)) {
            // Emma's earlier purchases, one more than a page: refunded, being processed, awaiting payment.
            JsonObject seed = app.servers.backend.store().first("TicketPurchases", "Id", "tp-1");
            String[] statuses = {"Refunded", "PendingPurchase", "PendingPayment"};
            // Copies tp-2 to tp-16 plus tp-1 make 16 purchases, and n % 3 cycles the statuses (n =
            // 2 PendingPayment, 3 Refunded, 4 PendingPurchase). The $skip=15 check below means
            // exactly one purchase lands on page two.
            for (int n = 2; n <= 16; n++) {
                JsonObject p = seed.deepCopy();
                p.addProperty("Id", "tp-" + n);
                p.addProperty("Number", n);
                p.addProperty("PurchaseStatus", statuses[n % 3]);
                app.servers.backend.store().insert("TicketPurchases", p);
            }
            ListView list = openMyTickets(app);
            assertTrue(app.texts(), app.texts().contains("Jazz Night\n"));
            assertTrue(app.texts().contains("2 tickets\n"));
            assertTrue(app.texts().contains("Refunded\n"));
            assertTrue(app.texts().contains("Processing payment\n"));

            // Jumping to the last loaded row brings in the next page; the wait needs index 15, the
            // sixteenth purchase, to be loaded as a purchase.
            list.setSelection(list.getCount() - 1);
            assertTrue(app.settle(() -> list.getAdapter().getCount() >= 16
                    && list.getItemAtPosition(15) instanceof TicketPurchaseWrapper));
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("/TicketPurchases") && "15".equals(r.query.get("$skip"))));

            // A purchase awaiting payment gives a dialog on this screen, not the ticket activity
            // that an Approved one opens in the next test.
            tap(list, row(list, "PendingPayment"));
            app.settle();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(app.texts().contains("Payment pending\n"));
        }
    }

    @Test
    public void showATicketWithItsBarcodeThenOpenTheEvent() throws Exception {
        try (Harness app = Harness.open(true)) {
            ListView list = openMyTickets(app);
            tap(list, row(list, "Approved"));
            app.settle();
            assertTrue(app.follow() instanceof ShowTicketActivity);
            ImageView code = (ImageView) app.view(R.id.ticket_code);
            assertTrue(app.settle(() -> code.getDrawable() instanceof BitmapDrawable));
            String shown = app.texts();
            assertTrue(shown, shown.contains("Regular\n"));
            assertTrue(shown.contains("Emma de Vries\n"));
            assertTrue(shown.contains("2 tickets\n"));
            assertTrue(shown.contains("2 tickets for Jazz Night\n"));
            Bitmap barcode = ((BitmapDrawable) code.getDrawable()).getBitmap();
            // getPixels with the bitmap's width as stride fills the array row by row. Requiring
            // both pure black and pure white rules out a blank or single-colour image.
            int[] pixels = new int[barcode.getWidth() * barcode.getHeight()];
            barcode.getPixels(pixels, 0, barcode.getWidth(), 0, 0, barcode.getWidth(), barcode.getHeight());
            assertTrue(Arrays.stream(pixels).anyMatch(c -> c == Color.BLACK) && Arrays.stream(pixels).anyMatch(c -> c == Color.WHITE));
            app.screenshot("tickets-show-ticket");

            app.click(R.id.open_event_button);
            assertTrue(app.follow() instanceof EventFragmentActivity);
            assertTrue(app.settle(() -> app.texts().contains("Live jazz with three bands on the main stage.")));
        }
    }
}
