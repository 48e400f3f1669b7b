/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.Valvaria;

public class HaspUsbHandler
{
}
