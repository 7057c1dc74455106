/*
 * Turns a successful HTTP response stream into a typed value; read failures surface as
 * IOException.
 */
package com.elnovik.sdk;

import java.io.IOException;
import java.io.InputStream;

interface ResponseParser<T> {

    T parse(InputStream is) throws IOException;

}
