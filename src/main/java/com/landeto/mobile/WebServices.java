package com.landeto.mobile;

/**
 * Declares no fields or methods; only the type itself exists.
 */
public class WebServices {

}
