/*
 * Shows a purchased ticket: event name, description, time, owner, ticket count, an optional link
 * to the original ticket and a barcode. The screen is reached in one of two ways. A VIEW intent
 * carries the purchase id as the first path segment, and the purchase is then fetched with
 * ODataClient. Any other intent carries a serialized purchase in an extra, and the ticket is
 * rendered at once. decodeIntent records which case applies in mTicketLoaded, and onCreate reads
 * it. updateLayout fills the views and queues the barcode drawing until the image view has a size.
 */
package com.pelvador.craze.tickets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.TicketPurchaseWrapper;
import com.pelvador.craze.entities.TicketWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Log;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.CustomLeanplumActivity;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.Utils;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;

import java.util.List;
import java.util.Locale;

public class ShowTicketActivity extends CustomLeanplumActivity {
    /**
     * Intent extra key for a purchase serialized with Gson; it is read when the intent is not a
     * VIEW intent.
     */
    public static final String SERIALIZED_TICKET_PURCHASE_EXTRA = "SerializedTicketPurchase";
	private static final String ANALYTICS_SCREEN_TAG = "Ticket Screen";
    private Context mContext;
    private TicketPurchaseWrapper mTicketPurchase;
    /**
     * Set by decodeIntent: true when the intent already carried the whole purchase, false when it
     * must be fetched.
     */
    private boolean mTicketLoaded;
	private Tracker mTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_ticket);

        FacebookSdk.sdkInitialize(this);

        // This must come before decodeIntent, because decodeIntent's invalid-URL toast uses
        // mContext.
        mContext = this;

        mTicketPurchase = decodeIntent();

        //no purchase id could be read from the url
        if(mTicketPurchase == null) {
            // The early return stops onCreate here, so neither the fetch nor the tracker setup
            // runs.
            finish();
            return;
        }

        if(mTicketLoaded) {
            updateLayout();
        } else {
            // The request runs asynchronously; the loader view stays visible until updateLayout
            // hides it.
            ODataClient.getTicketPurchase(this, mTicketPurchase.getPurchaseId()).execute(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);

                    mTicketPurchase = TicketPurchaseWrapper.parse(content);

                    // A status not listed here leaves the screen as it is, with the loader still
                    // showing.
                    switch (mTicketPurchase.getPurchaseStatus()) {
                        case PendingPayment:
                            AlertDialog dialog = new AlertDialog.Builder(ShowTicketActivity.this)
                                    .setTitle(R.string.ticket_status_unknown_title)
                                    .setMessage(R.string.ticket_status_unknown_message)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            //go to the tickets screen
                                            Intent intent = new Intent(ShowTicketActivity.this, MainFragmentActivity.class);
                                            // The extra tells MainFragmentActivity which fragment
                                            // to open, and finish removes this screen from the
                                            // back stack.
                                            intent.putExtra("fragmentToOpen", 4);
                                            startActivity(intent);
                                            finish();
                                        }
                                    })
                                    .create();

                            dialog.show();
                            break;
                        case Approved:
                        case CheckedIn:
                        case CheckedOut:
                            // These three statuses are treated as a valid ticket and rendered.
                            updateLayout();
                            PreferenceManager.getDefaultSharedPreferences(ShowTicketActivity.this).edit().putString("paymentPreference", "2").apply();
                            break;
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);

                    // A failed request closes the activity without showing a message.
                    finish();
                }
            });
        }

		 //GA
		mTracker = ((CrazeApplication)getApplication()).getTracker();
    }

    private TicketPurchaseWrapper decodeIntent() {
        Intent intent = getIntent();

        TicketPurchaseWrapper ticketPurchase = null;

        // In the URL case, the first path segment is the purchase id; a path of /abc/def gives the
        // id abc. Only that id is known, so the full purchase is fetched later.
        if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri path = intent.getData();
            List<String> segments = path.getPathSegments();

            if(segments.size() >= 1) {
                String purchaseId = segments.get(0);

                ticketPurchase = new TicketPurchaseWrapper(purchaseId);
            } else {
                // An empty path leaves ticketPurchase null, and onCreate then finishes the
                // activity.
                Toast.makeText(mContext, R.string.error_invalid_url, Toast.LENGTH_LONG).show();
            }

            mTicketLoaded = false;

        } else {
            String serializedPurchase = intent.getStringExtra(SERIALIZED_TICKET_PURCHASE_EXTRA);
            // The extra is expected to hold the full purchase, so the activity skips the fetch.
            ticketPurchase = TicketPurchaseWrapper.gsonDeserializeTicketPurchase(serializedPurchase);

            mTicketLoaded = true;
        }

        return ticketPurchase;
    }

	@Override
	protected void onStart() {
		super.onStart();

		AnalyticsUtils.trackScreen(mContext, mTracker, ANALYTICS_SCREEN_TAG);
        LeanplumUtils.trackScreen(ANALYTICS_SCREEN_TAG);
	}

	@Override
	protected void onStop() {
		// Tells Google Analytics that this activity has stopped, before the superclass stops it.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

    private void updateLayout() {
        // Requires a loaded purchase whose ticket and event are set; the fetch callback and
        // onCreate only call this once they have one.
        final TicketWrapper ticket = mTicketPurchase.getTicket();
        final EventWrapper event = ticket.getEvent();

        //name of the ticket in the big central text view
        TextView tickerNameTextView = (TextView) findViewById(R.id.ticket_event_name);
        tickerNameTextView.setText(ticket.getName());

        //fall back to the ticket description when the purchase has none
        String description = mTicketPurchase.getDescription();

        // An empty or null purchase description falls back to the ticket's own description.
        if(description == null || description.equals("")) {
            description = ticket.getDescription();
        }

        // The description container is made visible only when a non-empty description was found;
        // otherwise its visibility stays as the layout sets it.
        if(description != null && !description.equals("")) {
            findViewById(R.id.ticket_description_container).setVisibility(View.VISIBLE);
            TextView t1 = (TextView) findViewById(R.id.ticket_description);
            t1.setText(description);
        }

        //open event button
        View eventButton = findViewById(R.id.open_event_button);
        eventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShowTicketActivity.this, EventFragmentActivity.class);

                // The event is passed to EventFragmentActivity as a Gson string, together with its
                // id.
                String serializedEvent = EventWrapper.gsonSerializeEvent(event);
                intent.putExtra("serialized_event", serializedEvent);
                Id.addIdDataToIntent(event.getEventId(), intent, "event_id2", "event_id", "event_id_provider");

                startActivity(intent);
            }
        });

        //time of the event
        TextView eventTimeTextView = (TextView) findViewById(R.id.ticket_event_time);
        eventTimeTextView.setText(event.getStartDateTime());

        //ticket Owner name
        TextView ownerTextView = (TextView) findViewById(R.id.ticket_owner_name);
        final String userName = UserWrapper.getCurrentUser(getApplicationContext()).getDisplayName();
        ownerTextView.setText(userName);

        //number of tickets bought
        TextView numberTicketsView = (TextView)findViewById(R.id.ticket_number_tickets);
        final int numTickets = mTicketPurchase.getTicketCount();
        // The plural form is chosen from the count, and the count is also filled in: 1 selects the
        // singular form, while 3 selects the plural form with 3 in it.
        numberTicketsView.setText(mContext.getResources().getQuantityString(R.plurals.tickets, numTickets, numTickets));

        //ticket url if exists
        View viewTicketButton = findViewById(R.id.show_original_ticket_button);
        // The link button is shown only when the purchase has a ticket URL, and it opens that URL
        // through a VIEW intent.
        if(mTicketPurchase.getTicketUrl() != null) {
            viewTicketButton.setVisibility(View.VISIBLE);

            viewTicketButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(mTicketPurchase.getTicketUrl()));
                    startActivity(i);
                }
            });
        } else {
            viewTicketButton.setVisibility(View.GONE);
        }

        // Posting runs the drawing after the views are laid out; read directly in onCreate, the
        // image view's width and height would still be 0.
        numberTicketsView.post(new Runnable() {
            @Override
            public void run() {
                Writer barcodeWriter = new MultiFormatWriter();
                ImageView barcodeImageView = (ImageView) findViewById(R.id.ticket_code);
                try {
                    final int w = barcodeImageView.getWidth();
                    final int h = barcodeImageView.getHeight();

                    String barcodeText;

                    //the barcode text can be null, then the purchase id is encoded
                    if (mTicketPurchase.getBarcodeText() == null) {
                        barcodeText = mTicketPurchase.getPurchaseId();
                    } else {
                        barcodeText = mTicketPurchase.getBarcodeText();
                    }

                    // The matrix has the same size as the image view, and each pixel is copied one
                    // by one: black where the matrix bit is set, white otherwise. A 300 by 100
                    // view takes 30000 setPixel calls.
                    BitMatrix matrix = barcodeWriter.encode(barcodeText, mTicketPurchase.getPreferredBarcodeFormat(), w, h);
                    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                    for (int x = 0; x < w; x++) {
                        for (int y = 0; y < h; y++) {
                            bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }
                    barcodeImageView.setImageBitmap(bmp);
                } catch (Exception e) {
                    // Any failure, such as an encoding error or a zero size being rejected by
                    // createBitmap, is sent to the server as a log with the purchase id and stack
                    // trace, and a dialog is shown.
                    ODataClient.addLog(mContext, new Log(String.format("TicketPurchaseId: \"%s\"; %s", mTicketPurchase.getPurchaseId(), Utils.getStackTrace(e)))).execute();

                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.error_barcode_error_title)
                            .setMessage(R.string.error_barcode_error_message)
                            .setPositiveButton(R.string.dialog_ok, null)
                            .show();

                    e.printStackTrace();
                }
            }
        });


        // The loader is hidden at once, before the posted barcode drawing runs.
        findViewById(R.id.loader_view).setVisibility(View.GONE);

    }

	/**
	 * Maps a status string to a constant, ignoring case; null or unrecognised text gives UNKNOWN.
	 */
	private enum TicketPurchaseStatus {
		SUCCESS,
		UNKNOWN,
		CANCELED;

		public static TicketPurchaseStatus getValue(String value) {
			TicketPurchaseStatus status;
			if(value == null) {
				status = UNKNOWN;
			} else {
				try {
					// Locale.US keeps the upper-casing the same on every device, so "canceled"
					// maps to CANCELED, while "pending" throws and becomes UNKNOWN.
					status = TicketPurchaseStatus.valueOf(value.toUpperCase(Locale.US));
				} catch(IllegalArgumentException e) {
					status = UNKNOWN;
				}
			}
			return status;
		}
	}

}
