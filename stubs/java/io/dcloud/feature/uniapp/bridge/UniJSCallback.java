package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the uni-app runtime's UniJSCallback, a JavaScript callback handed to a module. */
public interface UniJSCallback {
}
