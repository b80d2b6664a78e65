/*
 * Interface with one abstract method and a default sayWelcome that prints a fixed greeting.
 */
package com.braremex;

public interface SampleApi {

    void sayHello();

    default void sayWelcome(){
        System.out.println("welcome to china");
    }
}
