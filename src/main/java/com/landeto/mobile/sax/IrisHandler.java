/*
 * Parses an IrisDoc document into IrisProducts: each Product element becomes an IrisProduct
 * holding its id and order attributes and its trimmed text, and the IrisDoc element's MD5
 * attribute is stored on the result. Text is gathered in a buffer that every start tag empties, so
 * a product keeps only the text that follows the last start tag inside it.
 */
package com.landeto.mobile.sax;

import com.landeto.mobile.IrisProduct;
import com.landeto.mobile.IrisProducts;
import com.landeto.mobile.android.sax.CSADocObjectHandler;
import com.landeto.mobile.utils.StringUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IrisHandler extends CSADocObjectHandler<IrisProducts> {

	private static final String PRODUCT_ELEM = "Product";

	private static final String PRODUCT_ELEM_ID = "id";

	private static final String PRODUCT_ELEM_ORDER = "order";
	private static final String IRIS_DOC_ELEM = "IrisDoc";

	private StringBuilder mTextBuilder = new StringBuilder();
	private IrisProduct currentProduct;

	@Override
	public void startElement(String uri, String name, String qName, Attributes attrs) {
		// Cleared at every start tag so text from earlier elements is not carried into the next
		// product.
		mTextBuilder.setLength(0);
		if (name.equals(PRODUCT_ELEM)) {
			currentProduct = new IrisProduct();
			int numAtts = attrs.getLength();
			for (int i = 0; i < numAtts; i++) {
				if (attrs.getLocalName(i).equals(PRODUCT_ELEM_ID)) {
					currentProduct.id = attrs.getValue(i);
				} else if (attrs.getLocalName(i).equals(PRODUCT_ELEM_ORDER)) {
					currentProduct.order = attrs.getValue(i);
				}
			}
		} else if (name.equals(IRIS_DOC_ELEM)) {
			// csaObject exists here because startDocument creates it before any element arrives.
			csaObject.md5 = attrs.getValue("MD5");
		}
	}

	@Override
	public void startDocument() throws SAXException {
		csaObject = new IrisProducts();
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String text = mTextBuilder.toString();
		// A Product with blank or no text is not added to products.
		if (localName.equals(PRODUCT_ELEM) && StringUtil.isNotBlank(text)) {
			if (currentProduct != null) {
				currentProduct.text = text.trim();
				csaObject.products.add(currentProduct);
				mTextBuilder.setLength(0);
				currentProduct = null;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text run in several chunks, so chunks are appended rather than
		// assigned.
		mTextBuilder.append(ch, start, length);
	}
}
