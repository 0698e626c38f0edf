/*
 * Wraps one name string as a request body, fixed at construction.
 */
package com.galriro.core.network.request;

public class DeleteRequestBody {
    private String name;

    public DeleteRequestBody(String name) {
        this.name = name;
    }
}
