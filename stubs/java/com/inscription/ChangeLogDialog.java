/*
 * Small replacement for ChangeLogDialog: shows the app's changelog in a dialog. The changelog is
 * the app's resource res/xml/changelog.xml, read as
 *   <changelog>
 *     <release version="1.2">
 *       <change>What changed</change>
 *     </release>
 *   </changelog>
 * newest release first; each release becomes a heading with its changes as bullets.
 */
package com.inscription;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class ChangeLogDialog {

    private static final String TAG = "ChangeLogDialog";

    private final Context mContext;

    public ChangeLogDialog(Context context) {
        mContext = context;
    }

    public void show() {
        new AlertDialog.Builder(mContext)
                .setTitle("What's new")
                .setMessage(readChangeLog())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private String readChangeLog() {
        int resourceId = mContext.getResources().getIdentifier("changelog", "xml", mContext.getPackageName());
        if (resourceId == 0) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        XmlResourceParser parser = mContext.getResources().getXml(resourceId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("release".equals(parser.getName())) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append("Version ").append(parser.getAttributeValue(null, "version")).append('\n');
                } else if ("change".equals(parser.getName())) {
                    text.append("\u2022 ").append(parser.nextText().trim()).append('\n');
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "unreadable changelog", e);
        } finally {
            parser.close();
        }
        return text.toString().trim();
    }
}
