/*
 * An empty public class that holds no state or behaviour.
 */
package com.brinotra.service.tfengine.internal;

public class RedisStore {

}
