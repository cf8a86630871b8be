/*
 * Unchecked exception that adds no members, constructors or message.
 */
package com.landeto.mobile.android.core;

public class ShopperNotLoggedInException extends RuntimeException
{

}
