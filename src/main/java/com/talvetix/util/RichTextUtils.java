/*
 * Groups rich-text span types: a clickable span that hands its stored URL to a listener, and a
 * generic converter interface typed on two CharacterStyle kinds.
 */
package com.talvetix.util;

import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

public class RichTextUtils {

    public static class CustomUrlSpan extends ClickableSpan {
        public interface OnCustomUrlSpanClickListener {
            void onClick(View v, String url);
        }
        private String _url;
        private OnCustomUrlSpanClickListener _listener;

        /**
         * Passes the clicked view and the stored URL to the listener; when no listener is set, a
         * click does nothing.
         */
        @Override
        public void onClick(View widget) {
            if (_listener != null) {
                _listener.onClick(widget, _url);
            }
        }
    }

    public interface SpanConverter<A extends CharacterStyle, B extends CharacterStyle> {
    }

    public static class CustomUrlSpanConverter implements SpanConverter<URLSpan, CustomUrlSpan> {
    }

}
