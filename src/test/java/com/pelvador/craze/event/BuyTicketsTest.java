/*
 * Tests the ticket button on an event's screen against the stub back end, with one Harness per
 * test. Each test reaches an event through openEvent, which searches by name and waits until
 * ticket loading ends. It then drives the button, the ticket chooser and the payment screens. Each
 * test checks both the screen and rows in the stub store, such as Attendances and TicketPurchases.
 * find is also imported by CreateEventTest to reach a SearchView.
 */
package com.pelvador.craze.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.braintreepayments.api.dropin.BraintreePaymentActivity;
import com.google.gson.JsonObject;
import com.pelvador.craze.Harness;
import com.pelvador.craze.R;
import com.pelvador.craze.settings.SettingsFragmentActivity;
import com.pelvador.craze.tickets.MyTicketsTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/** Ticket jobs on an event's screen: request, buy free, pay by card or iDEAL, external tickets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuyTicketsTest {

    /** Searches the event by name from the main screen and opens it from the results. */
    static void openEvent(Harness app, String name) {
        // Waits until the search menu item exists before clicking it.
        app.settle(() -> app.top().findViewById(R.id.menu_search) != null);
        app.click(R.id.menu_search);
        // true runs the search. follow() moves to the results, and the second follow() moves to
        // the event tapped there.
        find(app.top().getWindow().getDecorView(), SearchView.class).setQuery(name, true);
        app.settle();
        app.follow();
        app.tapRow((ListView) app.view(R.id.events_pull_listview), name);
        app.follow();
        // The ticket button's text depends on loaded ticket data, so callers read it only once the
        // loading view is hidden.
        app.settle(() -> app.view(R.id.ticket_loading).getVisibility() != View.VISIBLE);
    }

    public static <T extends View> T find(View v, Class<T> type) {
        // The root itself counts, so a view of the wanted type is returned before any children are
        // searched.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        // The instanceof test in the loop condition lets plain views skip the loop. Children are
        // searched in index order, depth-first, and the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        // Reached when nothing in this subtree matches.
        return null;
    }

    static JsonObject attendance(Harness app, String eventId2) {
        // The attendance row for user 1 at the given event, matched on both EventId2 and UserId2.
        // The tests read it again after each tap.
        return app.servers.backend.store().first("Attendances", "EventId2", eventId2, "UserId2", "1");
    }

    @Test
    public void requestTicketsForASoldOutEventAndWithdrawTheRequest() throws Exception {
        try (Harness app = Harness.open(true)) {
            openEvent(app, "Techno All Night");
            // For this sold-out event the button offers a request instead of a purchase.
            assertEquals("Request tickets", app.text(R.id.book_ticket_button));

            app.click(R.id.book_ticket_button);
            assertTrue(app.settle(() -> app.texts().contains("We will let you know when tickets are available.")));
            assertTrue(attendance(app, "4").get("TicketsRequested").getAsBoolean());
            app.clickText("OK");
            // After OK the button shows the stored request. Tapping it again withdraws the
            // request.
            assertEquals("Tickets requested", app.text(R.id.book_ticket_button));

            app.click(R.id.book_ticket_button);
            assertTrue(app.settle(() -> app.text(R.id.book_ticket_button).equals("Request tickets")));
            assertFalse(attendance(app, "4").get("TicketsRequested").getAsBoolean());
            // Withdrawing clears the flag and sets the type to NotGoing. The attendance row itself
            // stays.
            assertEquals("NotGoing", attendance(app, "4").get("Type").getAsString());
        }
    }

    @Test
    public void buyFreeTicketsChoosingTheCountThenSeeThemUnderMyTickets() throws Exception {
        try (Harness app = Harness.open(true)) {
            openEvent(app, "Harbour History Talk");
            app.click(R.id.book_ticket_button);
            // The chooser opens at two tickets. Plus, plus, minus gives 2 + 1 + 1 - 1 = 3.
            assertEquals("x2", app.text(R.id.number_of_tickets));
            app.click(R.id.plus_button);
            app.click(R.id.plus_button);
            app.click(R.id.minus_button);
            assertEquals("x3", app.text(R.id.number_of_tickets));
            assertEquals("0.00", app.text(R.id.total_ticket_price));
            app.screenshot("tickets-free-chooser");

            app.click(R.id.tickets_purchase_button);
            // The purchase is written after the tap, so settle waits for its row before it is
            // read.
            assertTrue(app.settle(() -> app.servers.backend.store().first("TicketPurchases", "TicketId", "4") != null));
            JsonObject purchase = app.servers.backend.store().first("TicketPurchases", "TicketId", "4");
            assertEquals("Approved", purchase.get("PurchaseStatus").getAsString());
            assertEquals(3, purchase.get("TicketCount").getAsInt());
            // 77 is the remaining count on the stub ticket row after the three tickets were
            // bought.
            assertEquals(77, app.servers.backend.store().first("Tickets", "Id", "4").get("RemainingTickets").getAsInt());

            // No dismisses the follow-up dialog. The two back presses leave the event screen
            // before My Tickets is opened.
            app.clickText("No");
            app.back();
            app.back();
            MyTicketsTest.openMyTickets(app);
            assertTrue(app.texts().contains("Harbour History Talk\n"));
            assertTrue(app.texts().contains("3 tickets\n"));
        }
    }

    @Test
    public void payByCardIsAnsweredUnpaidSoNothingIsBought() throws Exception {
        try (Harness app = Harness.open(true)) {
            // The preference is stored before the event is opened, so the purchase goes to the
            // Braintree drop-in screen.
            PreferenceManager.getDefaultSharedPreferences(app.top()).edit()
                    .putString(SettingsFragmentActivity.PAYMENT_PREF, SettingsFragmentActivity.PAYMENT_PREF_BRAINTREE).commit();
            openEvent(app, "Jazz Night");
            app.click(R.id.book_ticket_button);
            app.click(R.id.tickets_purchase_button);
            // Waits until an activity has been started for a result, the payment screen, before
            // following it.
            app.settle(() -> shadowOf(app.top()).peekNextStartedActivityForResult() != null);

            Intent pay = app.follow().getIntent();
            assertTrue(app.top() instanceof BraintreePaymentActivity);
            // The client token passed to the drop-in must be the one the stub back end issued,
            // read from its first BraintreeTokens row.
            String token = app.servers.backend.store().all("BraintreeTokens").get(0).get("Token").getAsString();
            assertEquals(token, pay.getStringExtra("com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN"));
            // Popping the finished payment activity brings back the event screen.
            assertTrue(app.popIfFinished() instanceof EventFragmentActivity);

            // The purchase count is still one and no Purchase request was sent. The chooser
            // fragment is gone, and the button shows the price again.
            assertEquals(1, app.servers.backend.store().all("TicketPurchases").size());
            assertFalse(app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("/Purchase")));
            assertEquals("Buy tickets (15.00 EUR)", app.text(R.id.book_ticket_button));
            assertNull(((EventFragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag("ticketChooser"));
        }
    }

    @Test
    public void payWithIdealPicksABankAndOpensThePendingPurchasesPaymentPage() throws Exception {
        try (Harness app = Harness.open(true)) {
            openEvent(app, "Jazz Night");
            app.click(R.id.book_ticket_button);
            // Four tickets for 50.00 (the discount), less Emma's 5.00 credits.
            assertTrue(app.settle(() -> app.text(R.id.total_ticket_price).equals("45.00")));
            // The chooser stays as it was over a rotation.
            app.rotate();
            // After the rotation both the total and the 5.00 rewards are still shown.
            assertEquals("45.00", app.text(R.id.total_ticket_price));
            assertEquals("5.00", app.text(R.id.total_rewards));
            // The rotation recreates the screen, so loading is waited out again before the
            // purchase button is tapped.
            app.settle(() -> app.view(R.id.ticket_loading).getVisibility() != View.VISIBLE);
            app.click(R.id.tickets_purchase_button);
            app.click(R.id.button_ideal);
            app.settle(() -> shadowOf(app.top()).peekNextStartedActivityForResult() != null);

            assertTrue(app.follow() instanceof IdealBankPickerActivity);
            NumberPicker banks = (NumberPicker) app.view(R.id.bank_chooser);
            assertEquals("ABN AMRO,ING,Rabobank,Other bank", String.join(",", banks.getDisplayedValues()));
            // setValue(1) selects the second displayed bank. Its issuer code is what the pending
            // purchase stores below.
            banks.setValue(1);
            app.click(R.id.buy_ticket_button);
            app.popIfFinished();

            // peek leaves the intent queued, so getNextStartedActivity below can still read it.
            // The wait ends once a view intent has been started.
            assertTrue(app.settle(() -> Intent.ACTION_VIEW.equals(shadowOf(app.top()).peekNextStartedActivity().getAction())));
            JsonObject purchase = app.servers.backend.store().first("TicketPurchases", "Provider", "Mollie");
            // The purchase is stored as pending, and the browser is opened on its PaymentUrl.
            assertEquals("PendingPayment", purchase.get("PurchaseStatus").getAsString());
            assertEquals("ideal_INGBNL2A", purchase.get("Issuer").getAsString());
            assertEquals("45.29", purchase.get("Amount").getAsString());
            Intent browser = shadowOf(app.top()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(purchase.get("PaymentUrl").getAsString(), browser.getDataString());
        }
    }

    @Test
    public void externalTicketsOpenTheTicketPage() throws Exception {
        try (Harness app = Harness.open(true)) {
            openEvent(app, "Philharmonic Evening");
            assertEquals("Get tickets", app.text(R.id.book_ticket_button));
            app.click(R.id.book_ticket_button);
            assertTrue(app.settle(() -> app.texts().contains("Tickets for this event are sold on another website.")));
            // The tap already records the user as WillGo, before the ticket page is opened.
            assertEquals("WillGo", attendance(app, "5").get("Type").getAsString());
            app.clickText("Buy tickets");

            assertTrue(app.follow() instanceof ExternalTicketsActivity);
            // The WebView is found in the new activity's window. Its shadow records the last URL
            // passed to loadUrl.
            ShadowWebView web = shadowOf(find(app.top().getWindow().getDecorView(), WebView.class));
            assertEquals("https://tickets.example.org/philharmonic", web.getLastLoadedUrl());
        }
    }

    /** A ticket sold through iDEAL alone, with no payment preference, starts the bank picker once, with the banks. */
    @Test
    public void idealOnlyTicketStartsOneBankPickerWithTheBanks() throws Exception {
        try (Harness app = Harness.open(true)) {
            // Changes the stub ticket row before the event is opened, so the app reads the single
            // preferred provider.
            app.servers.backend.store().first("Tickets", "Id", "1").addProperty("PreferredProviders", "Mollie");
            openEvent(app, "Jazz Night");
            app.click(R.id.book_ticket_button);
            app.click(R.id.tickets_purchase_button);
            app.settle(() -> shadowOf(app.top()).peekNextStartedActivityForResult() != null);

            List<Intent> pickers = new ArrayList<>();
            // Drains every started intent. Implicit intents have no component, hence the null
            // check before comparing class names.
            for (Intent i; (i = shadowOf(app.top()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(IdealBankPickerActivity.class.getName())) {
                    pickers.add(i);
                }
            }
            // Exactly one bank picker start is allowed, and it must carry the serialized bank
            // list.
            assertEquals(1, pickers.size());
            assertNotNull(pickers.get(0).getStringExtra(IdealBankPickerActivity.SERIALIZED_BANKS_EXTRA));
        }
    }
}
