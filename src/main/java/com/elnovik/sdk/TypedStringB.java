/*
 * Wraps a string value under code 0x25; EMPTY holds an empty string.
 */
package com.elnovik.sdk;

class TypedStringB implements CodeProvider {
    static final TypedStringB EMPTY = new TypedStringB("");

    private String value;

    TypedStringB(String value){
        this.value = value;
    }

    @Override
    public int getCode() {
        return 0x25;
    }
}
