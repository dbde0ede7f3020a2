/*
 * Holds two Boolean constants, both fixed to false, used as compile-time switches.
 */
package com.lenovo.safe.powercenter.buonly.cleanup;

public interface Flags {
    Boolean DEFAULT_FLAG_A    = false;
    Boolean PROVIDER_WHITELIST_DISABLED = false;
}
