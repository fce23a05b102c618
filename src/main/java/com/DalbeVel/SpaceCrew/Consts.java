/*
 * Holds a single compile-time debug flag for the app's Java code.
 */
package com.DalbeVel.SpaceCrew;

public class Consts
{
public static final boolean DEBUG = false;
}
