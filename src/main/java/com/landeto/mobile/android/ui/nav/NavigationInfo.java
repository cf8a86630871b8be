/*
 * Holds named navigation groups read from XML attributes, each an ordered list of items in which
 * an if item may chain else-if and else items. NavGroup.add keeps plain and if items in order but
 * hangs each else or else-if off the end of the latest if chain. getNavList resolves every chain
 * by calling static boolean methods of NavigationConditionals through reflection and returns a
 * fresh list with at most one item per chain. The looked-up Method is transient, so after
 * deserialization it is found again on first resolution.
 */
package com.landeto.mobile.android.ui.nav;

import android.util.Log;

import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.catalog.GDViewHolder;
import com.landeto.mobile.utils.StringUtil;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Navigation groups built from XML attributes. Conditional items (if / else-if / else)
 * are resolved against the methods in NavigationConditionals.
 */
public class NavigationInfo implements Serializable {

	private static final String DISPLAY_STRING = "display";
	private static final String NAME = "name";
	private static final String CONDITION = "condition";
	private static final String RESOURCE_ICON_ID = "iconResID";

	/**
	 * Keyed by group name; a later group with the same name replaces the earlier one.
	 */
	private HashMap<String, NavGroup> navGroupMap = new HashMap<String, NavGroup>();

	/**
	 * The attributes are not read.
	 */
	public NavigationInfo(Attributes attributes) {
	}

	public void add(NavGroup navSection) {
		// Null groups and groups with blank names are dropped.
		if (navSection != null && StringUtil.isNotBlank(navSection.name)) {
			navGroupMap.put(navSection.name, navSection);
		}
	}

	public NavGroup getNavGroup(String navGroupName) {
		return navGroupMap.get(navGroupName);
	}

	public class NavGroup implements Serializable {
		public String name; // nice name
		private ArrayList<NavItem> navList; // list of all the nav links

		public NavGroup(Attributes attributes) {
			navList = new ArrayList<NavItem>();
			name = attributes.getValue(NAME);
		}

		public void add(NavItem nav) {
			// On an empty list get(-1) throws IndexOutOfBoundsException; if the last listed item
			// is not an if, the else item is dropped.
			if (nav instanceof NavElseItem || nav instanceof NavElseIfItem) {
				// attach else / else-if to the end of the last if chain
				NavItem last = navList.get(navList.size() - 1);
				if (last instanceof NavIfItem) {
					NavIfItem lastNavIf = (NavIfItem) last;
					// Follows the chain so an else after if then else-if attaches to the else-if
					// instead of replacing it.
					lastNavIf = getLastIf(lastNavIf);
					if (lastNavIf.nextElse != null) {
						// A second else on the same chain replaces the first, with a warning.
						Log.w("gd", "For last: " + lastNavIf + " overwriting " + lastNavIf.nextElse + " with: " + nav);
					}
					lastNavIf.nextElse = nav;
				}
			} else
				navList.add(nav);
		}

		private NavIfItem getLastIf(NavIfItem navIf) {
			// Keeps hopping while links are ifs (an else-if is one) and stops at a plain else or
			// the end.
			NavItem next = navIf.nextElse;
			while (next != null) {
				if (next instanceof NavIfItem) {
					navIf = (NavIfItem) next;
					// hop to next object
					next = ((NavIfItem) next).nextElse;
				} else {
					// hop out
					next = null;
				}
			}
			return navIf;
		}

		public List<NavItem> getNavList() {
			// Conditions are evaluated again on every call, and callers get a new list, not
			// navList.
			ArrayList<NavItem> copied = new ArrayList<NavItem>(navList.size());
			for (NavItem nav : navList) {
				if (nav instanceof NavIfItem) {
					NavItem resultNav = resolveConditional((NavIfItem) nav);
					if (resultNav != null)
						copied.add(resultNav);
				} else {
					copied.add(nav);
				}
			}
			return copied;
		}

		private NavItem resolveConditional(NavIfItem item) {
			NavItem result = item;
			try {
				if (item.method == null)
					item.determineConditionalMethod();
				// Invoked with a null target because the conditions are static; a failing lookup
				// or call is logged and treated as false.
				boolean res = (Boolean) item.method.invoke(null, (Object[]) null);
				// condition met: keep this item
				if (res)
					return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// condition not met: try the next else; with no else the item is dropped
			if (item.nextElse == null) {
				item = null;
				result = null;
			} else {
				// For if A (false), else-if B (true), else C this returns B; with B false it
				// returns C. A false if with no else gives null, which getNavList skips.
				result = !(item.nextElse instanceof NavIfItem) ? item.nextElse : resolveConditional((NavIfItem) item.nextElse);
			}
			return result;
		}

		public int navCount() {
			return navList == null ? 0 : navList.size();
		}

		public class NavItem implements GDViewHolder, Serializable {
			private GDView gdview;
			public String iconRes;
			public String displayStr;
			public String mCiCode;

			public NavItem(Attributes attributes) {
				displayStr = attributes.getValue(DISPLAY_STRING);
				iconRes = attributes.getValue(RESOURCE_ICON_ID);
				mCiCode = attributes.getValue("nsCICode");
			}

			public NavItem() {
			}

			@Override
			public void setGDView(GDView view) {
				gdview = view;
			}

			@Override
			public GDView getGDView() {
				return gdview;
			}

			@Override
			public String toString() {
				return displayStr;
			}

		}

		public class NavIfItem extends NavItem {
			private String conditional;
			/**
			 * Not serialized; resolveConditional looks it up again when it is null.
			 */
			private transient Method method;
			NavItem nextElse = null;

			public NavIfItem(Attributes attributes) throws Exception {
				super(attributes);
				conditional = attributes.getValue(CONDITION);
				// Runs in the constructor, so an unknown condition name fails while the XML is
				// read.
				determineConditionalMethod();
			}

			private void determineConditionalMethod() throws NoSuchMethodException, Exception {
				try {
					// try to find the method with "is" prepended to it
					method = grabMethod("is" + StringUtil.capitalize(conditional));
				} catch (Exception e) {
					Log.e("gd", "first pass fail: " + e);
				}
				// ok, try it without again
				if (method == null)
					method = grabMethod(conditional);
				// still nothing, so fail
				if (method == null)
					throw new Exception("Unable to determine proper conditional for this NavIf " + displayStr);
			}

			private Method grabMethod(String methodName) throws NoSuchMethodException, Exception {
				// getDeclaredMethod matches only no-argument methods declared in
				// NavigationConditionals itself; a Boolean wrapper return type is rejected like
				// any other non-boolean.
				Method found = NavigationConditionals.class.getDeclaredMethod(methodName);
				// must check for correct return type
				if (!found.getReturnType().equals(boolean.class))
					throw new Exception("Nav Conditional method must return boolean");
				return found;
			}
		}

		public class NavElseItem extends NavItem {

			public NavElseItem(Attributes attributes) {
				super(attributes);
			}
		}

		/**
		 * Inherits the condition lookup, so an else-if needs a condition attribute just as an if
		 * does.
		 */
		public class NavElseIfItem extends NavIfItem {

			public NavElseIfItem(Attributes attributes) throws Exception {
				super(attributes);
			}
		}
	}
}
