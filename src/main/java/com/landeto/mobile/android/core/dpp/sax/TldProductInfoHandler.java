/*
 * Builds a TldProductInfo from SAX events, reading only element attributes. The root element
 * creates the object, and each Tld element becomes currentTld, which later TldProduct, Prices and
 * Price elements fill in. Product, Plan, Option and Duration build a nested tree through the
 * current* fields and a stack of open options, so they must arrive in that nesting order. Each
 * child is added to its parent and selected if the parent has no selection yet or the child is
 * marked default. Any exception inside startElement is logged and swallowed, so one bad element
 * does not stop the parse.
 */
package com.landeto.mobile.android.core.dpp.sax;

import android.util.Log;

import com.landeto.mobile.android.core.DomainProduct;
import com.landeto.mobile.android.core.dpp.DomainSearchResultOption;
import com.landeto.mobile.android.core.dpp.TldProductInfo;
import com.landeto.mobile.android.core.dpp.TldProductInfo.Tld;
import com.landeto.mobile.android.core.dpp.TldProductInfo.TldDuration;
import com.landeto.mobile.android.core.dpp.TldProductInfo.TldOption;
import com.landeto.mobile.android.core.dpp.TldProductInfo.TldPlan;
import com.landeto.mobile.android.core.dpp.TldProductInfo.TldProduct;
import com.landeto.mobile.android.sax.CSADocObjectHandler;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TldProductInfoHandler extends CSADocObjectHandler<TldProductInfo> {

  private static final String LENGTH_MONTHS = "lengthMonths";
  private static final String OPTION = "Option";
  private static final String DURATION = "Duration";
  private static final String TLD_PRODUCT_INFO = "TldProductInfo";
  private static final String TLD = "Tld";
  private static final String PRODUCT = "Product";
  private static final String PLAN = "Plan";
  private static final String TLD_PRODUCT = "TldProduct";
  private static final String PRICE = "price";
  private static final String PROMO = "promo";
  private static final String DEFAULT = "default";

  /**
   * Open Option elements, innermost on top: the top is the parent for a nested Option and the
   * owner of a Duration. It is pushed in startElement and popped in endElement, so pushes and pops
   * stay balanced per Option.
   */
  private Stack<TldOption> currentOptionLine = new Stack<TldOption>();

  private Tld currentTld;

  private TldPlan currentPlan;

  private TldProduct currentProduct;

  private TldDuration currentDuration;

  /**
   * Most recent Price entry, also stored in currentTld's year-pricing map.
   */
  private DomainProduct m_oCurrentProduct;

  /**
   * Delegates to the base handler; none of this class's own logic reads element text.
   */
  @Override
  public void characters(char[] ch, int start, int length)
      throws SAXException {
    super.characters(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {

    // Popping on close makes the next sibling Option attach to the same parent, not to this one.
    if (localName.compareTo(OPTION) == 0) {
      currentOptionLine.pop();
    } else if (localName.compareTo(TLD_PRODUCT_INFO) == 0) {
      // Runs after the whole document, once every Tld and Product has been added.
      csaObject.resolveTldProducts();
    } else if (localName.compareTo(TLD) == 0) {
      // Appended when the Tld closes, after all its nested elements have been handled.
      addHardcodedOptions(currentTld);
    }
  }

  /**
   * A new option object is built on each call, so no instance is shared between TLDs.
   */
  private void addHardcodedOptions(Tld tld) {
    DomainSearchResultOption auto_renew = new DomainSearchResultOption();
    auto_renew.enabled = true;
    auto_renew.type = "autorenew";
    auto_renew.toggleName = "Auto Renew";
    tld.addOption(auto_renew);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    try {
      if (localName.compareTo(TLD) == 0) {
        int defaultLength = 0;
        // parseInt also throws NumberFormatException on a missing (null) attribute, so
        // defaultLength stays 0 in both cases.
        try {
          defaultLength = Integer.parseInt(Utils
              .xml().getOptionalAttribute(attributes, "defaultLength"));
        } catch (NumberFormatException e) {
        }
        // The inner-class instance needs csaObject, so the root element must come first; otherwise
        // the NullPointerException is caught and logged below.
        currentTld = csaObject.new Tld(name(attributes), order(attributes), defaultLength);
        csaObject.addTld(currentTld);

      } else if (localName.compareTo(TLD_PRODUCT) == 0) {
        // A non-numeric id throws out to the outer catch, so that TldProduct is skipped and
        // parsing continues.
        currentTld.addProductId(Integer.parseInt(Utils.xml().getOptionalAttribute(attributes, "id")));

      } else if (localName.compareTo(PRODUCT) == 0) {
        String productID = Utils.xml().getOptionalAttribute(attributes, "id");
        currentProduct = csaObject.new TldProduct();
        currentProduct.description = desc(attributes);
        currentProduct.detail = detail(attributes);
        String df = Utils.xml().getOptionalAttribute(attributes, "displayFrequency");
        currentProduct.displayFrequency = TldProductInfo.deriveDisplayFrequency(df);
        currentProduct.displayType =
            TldProductInfo.deriveDisplayType(Utils.xml().getOptionalAttribute(attributes, "displayType"));
        currentProduct.defaultEnabled = Utils.xml().getBooleanAttribute(attributes, "enabled", false);
        // Absent enabled attribute gives false for both fields.
        currentProduct.enabled = currentProduct.defaultEnabled;
        currentProduct.type = Utils.xml().getOptionalAttribute(attributes, "productType");
        // If the id is not numeric, the exception skips addProduct, yet currentProduct already
        // points at the new object, so following Plan elements still attach to it.
        currentProduct.id = Integer.parseInt(productID);
        currentProduct.imgURL = Utils.xml().getOptionalAttribute(attributes, "imgURL");
        currentProduct.name = name(attributes);
        currentProduct.order = order(attributes);
        currentProduct.price = price(attributes);

        String pfidAtt = Utils.xml().getOptionalAttribute(attributes, "pf_id");

        try {
          // Any parse failure leaves pf_id at its initial value.
          currentProduct.pf_id = Integer.parseInt(pfidAtt);
        } catch (Exception e) {
        }

        csaObject.addProduct(currentProduct);

      } else if (localName.compareTo(PLAN) == 0) {
        currentPlan = csaObject.new TldPlan();
        currentPlan.detail = detail(attributes);
        currentPlan.detail = StringUtil.cleanOutLiteralNewLineChars(currentPlan.detail);
        currentPlan.name = name(attributes);
        currentPlan.order = order(attributes);
        currentPlan.disclaimer = Utils.xml().getOptionalAttribute(attributes, "disclaimer");
        currentPlan.disclaimer = StringUtil.cleanOutLiteralNewLineChars(currentPlan.disclaimer);
        currentPlan.defaultPlan = Utils.xml().getBooleanAttribute(attributes, DEFAULT, false);
        currentProduct.addPlan(currentPlan);
        // Selection rule, shared with Option and Duration: for plans A, B(default), C(default), A
        // is selected first, then B, then C, so the last default wins; with no default, the first
        // stays selected.
        if (currentProduct.selectedPlan() == null) {
          currentProduct.select(currentPlan);
        } else if (currentPlan.defaultPlan) {
          currentProduct.select(currentPlan);
        }

      } else if (localName.compareTo("Prices") == 0) {
        String intStr;
        try {
          // Each attribute is parsed on its own, so a missing or bad one becomes 0 without
          // affecting the others; this overwrites the defaultLength taken from the Tld element.
          intStr = Utils.xml().getOptionalAttribute(attributes, "defaultLength");
          currentTld.defaultLength = Integer.valueOf(intStr);
        } catch (NumberFormatException e) {
          currentTld.defaultLength = 0;
        }
        try {
          intStr = Utils.xml().getOptionalAttribute( attributes, "defaultRow");
          currentTld.defaultLengthRow = Integer.valueOf(intStr);
        } catch (NumberFormatException e) {
          currentTld.defaultLengthRow = 0;
        }
        try {
          intStr = Utils.xml().getOptionalAttribute(attributes, "firstYearRow");
          currentTld.firstYear = Integer.valueOf(intStr);
        } catch (NumberFormatException e) {
          currentTld.firstYear = 0;
        }
        // The selection is reset to the defaults each time a Prices element is read.
        currentTld.selectedLength = currentTld.defaultLength;
        currentTld.selectedIndex = currentTld.defaultLengthRow;
      } else if (localName.compareTo("Price") == 0) {
        m_oCurrentProduct = new DomainProduct(attributes);
        // The key is the map size before the put, so entries get 0, 1, 2… in document order; for
        // example, the third Price gets key 2.
        int idx = currentTld.m_hashYearPricing.size();
        currentTld.m_hashYearPricing.put(new Integer(idx), m_oCurrentProduct);
      } else if (localName.compareTo(OPTION) == 0) {
        TldOption option = csaObject.new TldOption();
        option.name = name(attributes);
        option.order = order(attributes);
        option.description = desc(attributes);
        option.detail = detail(attributes);
        option.type =
            TldProductInfo.deriveOptionType(Utils.xml().getOptionalAttribute(attributes, "type"));
        option.defaultOption = Utils.xml().getBooleanAttribute(attributes, DEFAULT, false);

        if (!currentOptionLine.isEmpty()) {
          // if we have something cooking in the option line
          // then we are a child option.
          TldOption parent = currentOptionLine.peek();
          parent.addChild(option);
          if (parent.selectedOption() == null) {
            parent.select(option);
          } else if (option.defaultOption) {
            parent.select(option);
          }
        } else {
          // otherwise we are just directly adding to the plan
          currentPlan.addOption(option);
          if (currentPlan.selectedOption() == null) {
            currentPlan.select(option);
          } else if (option.defaultOption) {
            currentPlan.select(option);
          }
        }
        // Pushed only after linking, so its nested Options and Durations see it as their parent.
        currentOptionLine.add(option);
      } else if (localName.compareTo(DURATION) == 0) {

        currentDuration =
            csaObject.new TldDuration(Utils.xml().getBooleanAttribute(attributes, DEFAULT, false));
        currentDuration.length = Utils.xml().getOptionalAttribute(attributes, "length");

        try {
          currentDuration.lengthMonths =
              Integer.parseInt(Utils.xml().getOptionalAttribute(attributes, LENGTH_MONTHS));
        } catch (Exception e1) {
        }

        try {
          currentDuration.pf_id =
              Integer.parseInt(Utils.xml().getOptionalAttribute(attributes, "pf_id"));
        } catch (Exception e) {
        }

        currentDuration.price = price(attributes);
        currentDuration.promo = Utils.xml().getOptionalAttribute(attributes, PROMO);
        currentDuration.order = order(attributes);
        currentDuration.defaultDuration =
            Utils.xml().getBooleanAttribute(attributes, DEFAULT, false);
        // peek throws EmptyStackException if a Duration is outside every Option; the outer catch
        // then drops that duration.
        TldOption currOpt = currentOptionLine.peek();
        currOpt.addDuration(currentDuration);
        if (currOpt.selectedDuration() == null) {
          currOpt.select(currentDuration);
        } else if (currentDuration.defaultDuration) {
          currOpt.select(currentDuration);
        }
      }

      else if (localName.compareTo(TLD_PRODUCT_INFO) == 0) {
        // Every other branch writes into csaObject, so this must be the first element seen; MD5 is
        // null when absent.
        csaObject = new TldProductInfo();
        csaObject.md5 = attributes.getValue("MD5");
      }
    } catch (Exception e) {
      Log.e("gd", "error doing element (atts follow): " + localName + " " + e);
      logAtts(localName, attributes);
      e.printStackTrace();
    }

  }

  private String price(Attributes attributes) {
    return Utils.xml().getOptionalAttribute(attributes, PRICE);
  }

  /**
   * Writes one debug line per attribute in the form "  name: 'value'", reusing a single builder
   * cleared each round.
   */
  private void logAtts(String localName, Attributes attributes) {
    int length = attributes.getLength();
    if (length > 0) {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < length; i++) {
        builder.setLength(0);// clear
        builder.append("  ");
        builder.append(attributes.getLocalName(i));
        builder.append(": '");
        builder.append(attributes.getValue(i));
        builder.append("'");
        Log.d("gd", builder.toString());
      }
    }
  }

  private String desc(Attributes attributes) {
    return Utils.xml().getOptionalAttribute(attributes, "description");
  }

  private String detail(Attributes attributes) {
    return Utils.xml().getOptionalAttribute(attributes, "detail");
  }

  private String name(Attributes attributes) {
    return Utils.xml().getOptionalAttribute(attributes, "name");
  }

  /**
   * A missing or non-numeric order gives the fixed value 99999.
   */
  private int order(Attributes attributes) {
    int i = 99999;
    try {
      i = Integer.parseInt(Utils.xml().getOptionalAttribute(attributes, "order"));
    } catch (NumberFormatException e) {
    }
    return i;
  }
}
