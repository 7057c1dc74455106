/*
 * Wraps a string value under code 0x24; EMPTY holds an empty string.
 */
package com.elnovik.sdk;

class TypedStringA implements CodeProvider {

    static final TypedStringA EMPTY = new TypedStringA("");

    private String value;

    TypedStringA(String value){
        this.value = value;
    }

    @Override
    public int getCode() {
        return 0x24;
    }
}
