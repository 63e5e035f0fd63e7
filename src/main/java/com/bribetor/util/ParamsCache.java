/*
 * Declares the ParamsCache class, which has no fields or methods.
 */
package com.bribetor.util;

public class ParamsCache
{
}
