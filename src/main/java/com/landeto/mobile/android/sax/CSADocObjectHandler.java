package com.landeto.mobile.android.sax;

import com.landeto.mobile.CSADocObject;

import org.xml.sax.helpers.DefaultHandler;

/**
 * This abstract class defines a base class for SAX handlers that create a CSADocObject.
 * The parsed object is held in csaObject.
 */
abstract public class CSADocObjectHandler<T extends CSADocObject> extends DefaultHandler
{
  /**
   * Left null until a subclass handler assigns the parsed object.
   */
  public T csaObject;
}
