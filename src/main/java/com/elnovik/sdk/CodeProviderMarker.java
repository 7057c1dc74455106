package com.elnovik.sdk;

/**
 * Marker type; it adds nothing beyond getCode from CodeProvider.
 */
interface CodeProviderMarker extends CodeProvider {
  // This interface does not define any methods.
}
