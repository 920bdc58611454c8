/*
 * Declares an empty class that holds no fields, methods or behaviour.
 */
package com.galvonex.prepaidcard.utils;

public class MyJobService {
}
