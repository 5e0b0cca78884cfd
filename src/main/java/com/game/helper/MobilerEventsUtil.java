/*
 * Holds shared string constants: an event name and a currency code.
 */
package com.game.helper;

public class MobilerEventsUtil {


    public static String FIRST_PURCHASE = "mobiler_first_purchase";
    public static String CURRENCY_TYPE = "USD";
}
