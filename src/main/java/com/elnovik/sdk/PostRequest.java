/*
 * Fixes the HTTP method to POST for a BodyRequest and leaves the path and parser to subclasses.
 */
package com.elnovik.sdk;

abstract class PostRequest<T> extends BodyRequest<T> {

    PostRequest(String path, ResponseParser<T> parser) {
        super(path, parser, "POST");
    }

}
