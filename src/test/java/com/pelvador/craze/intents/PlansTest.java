package com.pelvador.craze.intents;

import static com.pelvador.craze.home.HomeScreenTest.list;
import static com.pelvador.craze.home.HomeScreenTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvador.craze.Harness;
import com.pelvador.craze.R;
import com.pelvador.craze.home.HomeActivitiesFragment;
import com.pelvador.craze.home.HomeActivitiesFragment.HomeActivitiesFragmentType;
import com.pelvador.craze.home.HomeScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Locale;

/** Creating a plan and the plan details screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PlansTest {

    /**
     * The system property turns the create-plan button on. The finally block clears it even when
     * an assertion fails, so it does not leak into other tests.
     */
    @Test
    public void createdPlanShowsInThePlansTabAndTooShortADescriptionIsRefused() throws Exception {
        // The button shows only for admins or with the remote ShowCreatePlanButton flag on.
        System.setProperty("craze.leanplum.ShowCreatePlanButton", "true");
        try (Harness app = Harness.open(true)) {
            HomeActivitiesFragment plans = tab(app, HomeActivitiesFragmentType.PLANS);
            // settle keeps the app running until the condition holds and reports whether it did,
            // so the assertion fails on a timeout.
            assertTrue(app.settle(() -> app.view(R.id.create_plan_button).isShown()));
            app.click(R.id.create_plan_button);
            // follow moves the harness onto the activity that the click started and returns it.
            assertTrue(app.follow() instanceof CreateIntentFragmentActivity);

            app.click(R.id.pick_category_button);
            AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
            ((Spinner) categories.findViewById(R.id.select_category_spinner)).setSelection(2);
            categories.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.settle();
            app.click(R.id.date_picker);
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, 3);
            // This set call clears hours, minutes and seconds but leaves milliseconds, which is
            // why the later comparison divides by 1000 and works in whole seconds.
            day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Month is passed as Calendar's own zero-based value, which DatePickerDialog also
            // uses.
            date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.settle();

            ((EditText) app.view(R.id.plan_description)).setText("ab");
            shadowOf(app.top()).clickMenuItem(R.id.menu_send);
            assertEquals("Write what you plan first.", ShadowToast.getTextOfLatestToast());
            ((EditText) app.view(R.id.plan_description)).setText("Picnic in the park");
            shadowOf(app.top()).clickMenuItem(R.id.menu_send);
            assertTrue(app.settle(() -> app.top().isFinishing()));
            // Drops the finished create activity from the harness's stack, so top() is the home
            // screen again.
            app.popIfFinished();

            // first(table, field, value) returns the first stored row that matches, or null.
            JsonObject plan = app.servers.backend.store().first("Plans", "Name", "Picnic in the park");
            assertEquals(1, app.servers.backend.requests().stream().filter(r -> r.path.endsWith("/Plans") && r.method.equals("POST")).count());
            assertEquals(3, plan.get("CategoryId").getAsInt());
            assertEquals(1, plan.get("OwnerId2").getAsInt());
            // DateStart is an ISO instant string. Comparing epoch seconds checks that the chosen
            // day, three days ahead at local midnight, was stored as that exact instant.
            assertEquals(day.getTimeInMillis() / 1000, Instant.parse(plan.get("DateStart").getAsString()).getEpochSecond());
            // After a plan is sent, an invite prompt appears, and "Not now" dismisses it.
            assertTrue(app.texts().contains("Invite friends"));
            app.clickText("Not now");

            // The list does not pick up the new plan by itself, so a refresh is triggered before
            // looking for its row.
            plans.onRefresh();
            ListView list = list(plans);
            assertTrue(app.settle(() -> app.row(list, "Picnic in the park") != null));
        } finally {
            System.clearProperty("craze.leanplum.ShowCreatePlanButton");
        }
    }

    @Test
    public void planDetailsTakeCommentsAndInterestUpdateTheirRowAndLetTheCreatorMoveOrDeleteThePlan() throws Exception {
        try (Harness app = Harness.open(true)) {
            HomeActivitiesFragment plans = tab(app, HomeActivitiesFragmentType.PLANS);
            ListView list = list(plans);
            open(app, list, "Drinks after work, anyone?");
            assertTrue(app.settle(() -> app.texts().contains("Count me in!")));
            assertTrue(app.texts().contains("Sophie Bakker"));

            ((EditText) app.view(R.id.add_comment_field)).setText("I'll bring snacks");
            app.click(R.id.add_comment_button);
            assertTrue(app.settle(() -> app.texts().contains("I'll bring snacks")));
            // With two field and value pairs, both must match: a comment on plan 1 by user 1.
            assertNotNull(app.servers.backend.store().first("Comments", "PlanId2", 1, "OwnerId2", 1));
            app.click(R.id.interested_button);
            assertTrue(app.settle(() -> app.servers.backend.store().first("Intents", "PlanId2", 1, "UserId2", 1) != null));
            app.screenshot("plan-details");
            // Returning to the list is what lets the row's joined count, now 2, be checked after
            // the interest tap.
            app.back();
            View row = app.row(list, "Drinks after work, anyone?");
            assertEquals("2", ((TextView) row.findViewById(R.id.joined_count)).getText().toString());

            // Emma's own plan: she moves it to another day, then deletes it.
            HomeScreenTest.addPlan(app, 40, 1, "Board games at mine", 30);
            plans.onRefresh();
            open(app, list, "Board games at mine");
            assertTrue(app.settle(() -> app.texts().contains("Emma de Vries's plan")));
            shadowOf(app.top()).clickMenuItem(R.id.menu_change_time_button);
            app.settle();
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, 5);
            // Fully qualified because the android.app DatePickerDialog is already imported. This
            // picker is a support fragment found by its "datepicker" tag.
            com.fourmob.datetimepicker.date.DatePickerDialog date = (com.fourmob.datetimepicker.date.DatePickerDialog)
                    ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag("datepicker");
            date.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            // The change-time flow needs Done tapped twice before the new date reaches the
            // backend.
            app.clickText("Done");
            app.clickText("Done");
            // day keeps the current time of day plus five days, so the stored start is allowed to
            // differ from it by under 120000 ms, two minutes.
            assertTrue(app.settle(() -> Math.abs(Instant.parse(app.servers.backend.store().first("Plans", "Id2", 40)
                    .get("DateStart").getAsString()).toEpochMilli() - day.getTimeInMillis()) < 120000));
            // The row text uses the "MMM d" pattern in the default locale, for example "Mar 7".
            assertTrue(app.settle(() -> app.texts().contains(new SimpleDateFormat("MMM d", Locale.getDefault()).format(day.getTime()))));

            shadowOf(app.top()).clickMenuItem(R.id.menu_delete_plan_button);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // After the delete is confirmed, the details activity finishes and the plan's row is
            // gone from the store.
            assertTrue(app.settle(() -> app.top().isFinishing()));
            assertNull(app.servers.backend.store().first("Plans", "Id2", 40));
            app.popIfFinished();
        }
    }

    /** Taps the row of the Plans tab showing that plan and opens its details. */
    private static void open(Harness app, ListView list, String name) {
        // tapRow finds the row by its shown text, and follow must land on the plan details
        // activity or the test fails here.
        app.tapRow(list, name);
        assertTrue(app.follow() instanceof PlanDetailsFragmentActivity);
    }
}
