package com.landeto.mobile.android.core;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.core.catalog.GDViewHolder;
import com.landeto.mobile.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * GDView is a universal concept that can be used by many different classes to display
 * a URL, launch a native view, or launch an intent on the device.
 */
public class GDView implements Serializable {

	/**
	 * necessary when marshaling Activity state
	 */
	private static final long serialVersionUID = 7865165070616701007L;

	/**
	 * Kept out of the detail bag because it already fills the type field.
	 */
	private static final String ATT_TYPE = "type";

	/**
	 * A string we can put in the Detail Bag's "launch" value that 
	 * signals that we should launch in an external browser instead of internal
	 */
	public static final String LAUNCH_EXTERNAL = "external";

	/**
	 * A detail tag that can be examined to see if we should favor an external or 
	 * internal display. 
	 */
	public static final String DETAIL_LAUNCH = "launch";

	/**
	 * Holds onto the launching view's type attribute 
	 */
	public String type;

	/**
	 * Holds onto a Map of the launching view's details
	 */
	private HashMap<String, String> details = new HashMap<String, String>();
	

	/**
	 * This type of viewHolder will typically be a menu Section, or in the case
	 * of the MiniCatalog, it will be the category that determines which Products
	 * will be shown in the Catalog view.
	 */
	private GDViewHolder viewHolder;


	public GDView(){
		
	}

	public GDView(String type){
		this.type  = type;
	}

	/**
	 * Convenience constructor that can load all attributes that are not literal
	 * xml types into the detail bag
	 * @param atts The CSA menu/view XML attributes
	 */
	public GDView(Attributes atts, boolean parseAllAttribsAsDetails){
		type = Utils.xml().getOptionalAttribute(atts, "type");

		if (parseAllAttribsAsDetails){
			// loop through other attribs to collect any needed details
			int numAtts = atts.getLength();
			for (int i=0;i<numAtts;i++){
				String attName = atts.getLocalName(i);
				// Exact, case-sensitive match, so an attribute named "Type" would still be stored
				// as a detail.
				if (ATT_TYPE.compareTo(attName) != 0){
					//Add the attribute onto the map
					this.addDetail(attName, Utils.xml().fixLocalAmpSymbols(atts.getValue(i)));
				}
			}

		}
	}
	
	/**
	 * Convenience constructor that only reads the type attribute
	 * @param atts The CSA menu/view XML attributes
	 */
	public GDView(Attributes atts){
		this(atts, false);
	}	

	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("<View>");
			sb.append("<Type>");sb.append(type);sb.append("</Type>");
			// HashMap iteration order is unspecified, so details can appear in a different order
			// from one run to the next.
			for (String name : details.keySet()){
				sb.append("<DetailName>");sb.append(name);sb.append("</DetailName>");
				sb.append("<DetailValue>");sb.append(details.get(name));sb.append("</DetailValue>");
			}
		sb.append("</View>");
		return sb.toString();
	}

	/**
	 * Used by consumers to add a Detail to the Map
	 * @param detailName either the local node name or the attribute name
	 * @param detailValue The xml value, either the inner text of the node or the value of the attribute.
	 */
	public void addDetail(String detailName, String detailValue){
		
		//Note that we are trimming everything that goes into a DetailValue.
		if (detailValue == null) {
			// Null values are dropped rather than stored, so getDetail returns null for both a
			// missing detail and a null one.
			return;
		}
		String detail = detailValue.trim();
		
		//In the case that the URL type is present in the DetailBag, need to get the correct env
		if ("url".compareTo(detailName) == 0) {
			
			// Only the "url" detail goes through envify. "managementUrl" and all other keys are
			// stored as trimmed text only.
			detail = GDAndroidApp.envify(detailValue.trim());
		}

		// A later value with the same name replaces the earlier one.
		details.put(detailName, detail);
	}

	public String getDetail(String string){
		return details.get(string);
	}

	/**
	 * Creates a copy of a view's type and details. The ViewHolder is not copied.
	 */
	public static GDView copy(GDView view){
		// The viewHolder is left null on the copy.
		GDView viewCopy = new GDView();
		viewCopy.type = view.type;
		
		for (String detail : view.details.keySet()){
			// Goes through addDetail, so a "url" value is trimmed and envified again on the copy.
			viewCopy.addDetail(detail, view.details.get(detail));
		}
		
		return viewCopy;
	}

	/**
	 * Sets the viewholder for this view.  This should be a Section or MiniCategory
	 * when available
	 */
	public void setViewHolder(GDViewHolder viewHolder) {
		this.viewHolder = viewHolder;
	}

	public GDViewHolder getViewHolder() {
		return viewHolder;
	}



}
