/*
 * Describes one selectable add-on for a domain, parsed from XML attributes or copied from another
 * option, and writes its type and enabled flag back as an Option XML element.
 */
package com.landeto.mobile.android.core.dpp;

import com.landeto.mobile.utils.Utils;

import java.io.Serializable;

import org.xml.sax.Attributes;

public class DomainSearchResultOption implements Serializable
{
	public String type;
  public String displayType;
  public String displayDesc;
  public String displayDescMore;
  public String toggleName;
  public boolean enabled;
  
	public DomainSearchResultOption()
  {
	}
  
  /**
   * Field-by-field copy; every field is a String or a boolean, so the copy shares nothing mutable
   * with the original.
   */
  public DomainSearchResultOption(DomainSearchResultOption original)
  {
  	enabled = original.enabled;
  	type 		= original.type;
  	
  	displayType 	= original.displayType;
  	displayDesc 	= original.displayDesc;
  	displayDescMore = original.displayDescMore;
		toggleName = original.toggleName;
  }
  
  public DomainSearchResultOption(Attributes attributes)
  {
    // displayDescMore is not read from the attributes and stays null.
    displayType = Utils.xml().getOptionalAttribute(attributes, "displaytype");
    toggleName = Utils.xml().getOptionalAttribute(attributes, "toggleName");
    // Only the exact value "1" enables the option; a missing attribute or any other value leaves
    // it off.
    enabled = "1".equals(Utils.xml().getOptionalAttribute(attributes, "default"));
    type = Utils.xml().getOptionalAttribute(attributes, "type");
    displayDesc = Utils.xml().getOptionalAttribute(attributes, "displayDesc");
  }
  
  public String generateAddItemXML()
  {
    StringBuilder toReturn = new StringBuilder();
    
    // An enabled option of type X gives <Option type="X" enabled="1"/>; type is not escaped, and a
    // null type prints as null.
    int enabledValue = enabled ? 1 : 0;
    
    toReturn.append("<Option type=\"");
    toReturn.append(type);
    toReturn.append("\" enabled=\"");
    toReturn.append(Integer.toString(enabledValue));
    toReturn.append("\"/>");
    
    return toReturn.toString();
  }
}
