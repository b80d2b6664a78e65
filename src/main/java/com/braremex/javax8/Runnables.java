/*
 * Helpers that combine or wrap Runnables, plus a demo main.
 */
package com.braremex.javax8;

import java.util.stream.Stream;

public class Runnables {

    /**
     * The returned Runnable runs tr, then ar; if tr throws, ar does not run.
     */
    public static Runnable andThen(final Runnable tr,final Runnable ar){
        return new Runnable(){

            @Override
            public void run() {
                tr.run();
                ar.run();
            }
        };
    }

    /**
     * Same order and behaviour as andThen, written as a lambda.
     */
    public static Runnable andThen2(final Runnable tr,final Runnable ar){
        return ()->{
            tr.run();
            ar.run();
        };
    }

    /**
     * Wraps tr in a new Runnable that only forwards run, so callers see a new object rather than
     * tr itself.
     */
    public static Runnable mask(final Runnable tr){
        return new Runnable(){
            @Override
            public void run() {
                tr.run();
            }
        };
    }

    public static void main(String[] args) {

        // Because the stream is parallel, the five numbers may print in any order.
        Stream.of(1,2,3,4,5).parallel().filter(item->item>0).forEach(System.out::println);

        new Thread(Runnables.andThen(()-> System.out.println("before"),()-> System.out.println("after"))).start();
    }
}
