/*
 * Declares an empty public class with no fields or methods.
 */
package com.brinotra.service.rpcjson.hosted.kernal;

public class MetaFilter
{
}
