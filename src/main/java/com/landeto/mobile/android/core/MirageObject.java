package com.landeto.mobile.android.core;

import com.landeto.mobile.OrderedItem;
import com.landeto.mobile.android.core.catalog.GDViewHolder;

import java.util.HashMap;

/**
 * One "mirage" item of the home page: either a product the shopper owns or a
 * promotion. Built by the MirageHandler from a MirageObject element.
 */
public class MirageObject implements OrderedItem, GDViewHolder {

	/** position of this item in the home list */
	private int order;

	/** the kind of item, e.g. "external", "application" or a GDView type */
	private String type;

	private String managementUrl;

	private String productKey;

	private String productName;

	private String description;

	private String imageUrl;

	/** promotions are added to the list even though the shopper doesn't own them */
	private boolean forceAdd;

	/**
	 * Whether the item offers a close button, read together with daysUntilReshown.
	 */
	private boolean showsCloseButton;

	/** days before a closed promotion is shown again */
	private int daysUntilReshown;

	/** key/value pairs of the contextual Parameter elements */
	private HashMap<String, String> parameters = new HashMap<String, String>();

	/**
	 * Null until setGDView is called.
	 */
	private GDView gdView;

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getManagementUrl() {
		return managementUrl;
	}

	public void setManagementUrl(String managementUrl) {
		this.managementUrl = managementUrl;
	}

	public String getProductKey() {
		return productKey;
	}

	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean isForceAdd() {
		return forceAdd;
	}

	public void setForceAdd(boolean forceAdd) {
		this.forceAdd = forceAdd;
	}

	public boolean isShowsCloseButton() {
		return showsCloseButton;
	}

	public void setShowsCloseButton(boolean showsCloseButton) {
		this.showsCloseButton = showsCloseButton;
	}

	public int getDaysUntilReshown() {
		return daysUntilReshown;
	}

	public void setDaysUntilReshown(int daysUntilReshown) {
		this.daysUntilReshown = daysUntilReshown;
	}

	/**
	 * Null for a key that was never set.
	 */
	public String getParameter(String key) {
		return parameters.get(key);
	}

	/**
	 * Setting a key again replaces its earlier value.
	 */
	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	@Override
	public void setGDView(GDView gdview) {
		this.gdView = gdview;
	}

	@Override
	public GDView getGDView() {
		return gdView;
	}
}
