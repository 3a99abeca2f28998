package com.callalin.core.requestpostman;

/**
 * A request to the account service, posted through NXToyRequestPostman.
 */
public abstract class NXToyRequest {
}
