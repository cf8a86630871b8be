package com.landeto.mobile.sax;

import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.catalog.GDViewHolder;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base handler that builds a GDView for each View element and fills it with
 * the text of its Detail elements.<br />
 * <br />
 * Each new view is attached to the view holder returned by
 * getCurrentViewHolder(), if there is one.
 */
public abstract class GDViewHandler extends DefaultHandler
{
    protected GDView currentView;

    protected String detailName;
    protected StringBuilder currentChars = new StringBuilder(); // for <Detail> elements

    /*
     * (non-Javadoc)
     * @see
     * org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
     * java.lang.String, java.lang.String) Event handler for ending elements
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if (localName.compareTo("Detail") == 0)
        {
            // A Detail without a name attribute has its text discarded.
            if (detailName != null)
            {
                // Requires an enclosing View, otherwise currentView is null.
                currentView.addDetail(detailName, StringUtil.fixLocalAmpSymbols(currentChars.toString()));
                detailName = null;
            }
        }
        else if (localName.compareTo("View") == 0)
        {
            currentView = null;
        }
    }

    /**
     * Gets the GDViewHolder (e.g. Section, Category, FastballBannerAd) associated
     * with the current view event being caught by this handler, if caught at
     * that level.
     * 
     * @return An object that implements the GDViewHolder interface.
     */
    protected abstract GDViewHolder getCurrentViewHolder();

    /*
     * (non-Javadoc)
     * @see
     * org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
     * java.lang.String, java.lang.String, org.xml.sax.Attributes)
     * Event handler for starting elements
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // Cleared at every start tag, so a Detail keeps only the text after its last start tag.
        currentChars.setLength(0);

        if (localName.compareTo("View") == 0)
        {
            currentView = new GDView(attributes);
            // Without a holder, the view is still built and still receives details, but it is
            // linked to nothing.
            if (getCurrentViewHolder() != null)
            {
                // Linked in both directions so the holder and the view can each reach the other.
                getCurrentViewHolder().setGDView(currentView);
                currentView.setViewHolder(getCurrentViewHolder());
            }
        }
        else if (localName.compareTo("Detail") == 0)
        {
            detailName = Utils.xml().getOptionalAttribute(attributes, "name");
        }
    }

    public void characters(char[] ch, int start, int length)
    {
        // SAX may split text across several calls, so it is appended rather than replaced.
        currentChars.append(ch, start, length);
    }
}
