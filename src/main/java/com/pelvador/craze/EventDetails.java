/*
 * Shows one event's name and description on the watch, taking it from a JSON string stored in the
 * starting intent. The event is decoded in onCreate, and the views are filled only once the watch
 * layout has been inflated.
 */
package com.pelvador.craze;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.widget.TextView;

import com.pelvador.craze.entities.wearable.EventWearableWrapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class EventDetails extends Activity {

    private TextView mTextView;
    private TextView mTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);

        Intent intent = this.getIntent();
        // The extra is written by Recommendations' card click handler with Gson, so the JSON
        // matches the shape of EventWearableWrapper.
        final String serializedEvent = intent.getStringExtra("serialized_event");
        Gson gsonLoader = new GsonBuilder().serializeNulls().create();
        Type type = new TypeToken<EventWearableWrapper>() {
        }.getType();
        final EventWearableWrapper event = gsonLoader.fromJson(serializedEvent, type);
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // The title and text views exist only after the stub inflates its round or square layout,
        // so filling them waits for this callback and uses the event captured above.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mTitleView = (TextView) stub.findViewById(R.id.title);
                mTextView = (TextView) stub.findViewById(R.id.text);
                mTitleView.setText(event.name);
                mTextView.setText(event.description);
            }
        });
    }
}
