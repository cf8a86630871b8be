package com.landeto.mobile.android.marketing;

import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import org.xml.sax.Attributes;

/**
 * Marketing ads data object maintained in global Catalog object 
 * has been loaded from web services (CSA)
 */
public class CatalogMarketingAd extends AbstractAd {
    
    private static final long serialVersionUID = -3238204548185678933L;
    
    public String portraitImgURL;    /** TODO: support resolutions and densities, eg: imgURL_HDPI_P, imgURL_HDPI_L etc  */
    public String landscapeImgURL;
    
    public String iscCode;
    
    private final String heading;
    
    public String getHeading() {
        return heading;
    }

    public String getSubHeading() {
        return subHeading;
    }

    private final String subHeading;
    
    public CatalogMarketingAd(Attributes atts) {
        super(atts); 
        portraitImgURL = Utils.xml().getOptionalAttribute(atts, "portraitImgURL"); 
        landscapeImgURL = Utils.xml().getOptionalAttribute(atts, "landscapeImgURL");
        // the overall banner is the fallback for missing portrait/landscape images
        String imageURL = Utils.xml().getOptionalAttribute(atts, "imageUrl");
        // A blank orientation URL falls back to imageUrl, which may itself be absent, leaving the
        // field null.
        if (StringUtil.isBlank(portraitImgURL))
            portraitImgURL = imageURL;
        if (StringUtil.isBlank(landscapeImgURL))
            landscapeImgURL = imageURL;
        iscCode = Utils.xml().getOptionalAttribute(atts, "nsISCCode");
        heading = Utils.xml().getOptionalAttribute(atts, "heading");
        subHeading = Utils.xml().getOptionalAttribute(atts, "subheading");
        // Built from the same attributes; attached only when its type is non-blank, otherwise
        // getGDView() stays null.
        GDView cgdv = new GDView(atts); 
        if (StringUtil.isNotBlank(cgdv.type))
            setGDView(cgdv);
    }
}
