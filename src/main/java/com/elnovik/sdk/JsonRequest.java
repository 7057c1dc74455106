/*
 * Base for GET requests built from a path and a response parser.
 */
package com.elnovik.sdk;

abstract class JsonRequest<T> extends GetRequest<T> {


    JsonRequest(String path, ResponseParser<T> responseParser) {
        super(path, "GET", responseParser);
    }

}
