package com.talvetix.triton;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Receives the outcome of an XmlLoadTask on the UI thread, with the handler that parsed the document.
 */
public interface XmlLoadHandler {
  void onXmlLoaded(DefaultHandler handler);

  void onNetworkError(DefaultHandler handler);

  void onParseError(DefaultHandler handler);
}
