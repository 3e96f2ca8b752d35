/*
 * Holds a suggestion item together with its click listener, its owning adapter and, when one was
 * given, the event it came from. The event constructor takes the id and name from the event, while
 * the id/value constructor leaves the event null until setEvent is called.
 */
package com.pelvador.craze.lists;

import android.view.View;
import android.widget.BaseAdapter;

import com.pelvador.craze.entities.BaseSuggestionItem;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.Id;

public class BaseSuggestionListElement extends BaseSuggestionItem implements IBaseListElement {

    private BaseAdapter adapter;
    private View.OnClickListener listener;
    private EventWrapper mEvent;

    public BaseSuggestionListElement(EventWrapper event, String typeImageUrl) {
        super(event.getEventId(), event.getName(), typeImageUrl);
        mEvent = event;
    }

    public BaseSuggestionListElement(Id id, String value, String typeImageUrl) {
        super(id, value, typeImageUrl);
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void setEvent(EventWrapper event) {
        this.mEvent = event;
    }

    public EventWrapper getEvent() {
        return mEvent;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View.OnClickListener getOnClickListener() {
        return this.listener;
    }
}
