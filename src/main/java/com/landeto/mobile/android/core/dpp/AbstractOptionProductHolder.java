/*
 * Base holder for a named item with two lists, search-result options and TLD products, that
 * subclasses and callers fill and read.
 */
package com.landeto.mobile.android.core.dpp;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractOptionProductHolder implements Serializable
{
	public String name;
  private List<DomainSearchResultOption> options = new ArrayList<DomainSearchResultOption>();
  private List<TldProductInfo.TldProduct> products = new ArrayList<TldProductInfo.TldProduct>();

  public List<TldProductInfo.TldProduct> getProducts()
  {
  	return products;
  }

  public void addProduct(TldProductInfo.TldProduct product)
  {
  	products.add(product);
  }
  
  /**
   * Products added in bulk are reset to their defaultEnabled value, while addProduct keeps the
   * current flag. The objects are stored, not copied, so the reset shows wherever else they are
   * held.
   */
  public void addProducts(Collection<TldProductInfo.TldProduct> collection){
  	products.addAll(collection);
  	
  	for(TldProductInfo.TldProduct prod : collection) {
  		prod.enabled = prod.defaultEnabled;
  	}
  }
  
  public void clearProducts(){
  	products.clear();
  }
  
  public void addOption(DomainSearchResultOption searchResultOption)
  {
    // A null option is logged with a stack trace and dropped rather than stored.
    if(searchResultOption == null)
    {
      Log.w("gd", "trying to add null option");
      new Exception("trying to add null option").printStackTrace();
    }
    else
    {
      options.add(searchResultOption);
    }
  }

  
  /**
   * Returns a new list, so adding or removing entries does not change the holder, but the option
   * objects are the same ones stored here.
   */
  public List<DomainSearchResultOption> getOptions()
  {
    //shallow copy only
    List<DomainSearchResultOption> optionsCopy = new ArrayList<DomainSearchResultOption>(options);
    return optionsCopy;
  }
  
  protected void addOptions(Collection<DomainSearchResultOption> commonOptions)
  {
  	options.addAll(commonOptions);
  }
}
